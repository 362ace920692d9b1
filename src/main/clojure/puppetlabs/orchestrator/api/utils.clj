;; RBAC check and request middleware of the HTTP API.
(ns puppetlabs.orchestrator.api.utils
  (:require [puppetlabs.rbac :as rbac]
            [ring.middleware.keyword-params :refer [wrap-keyword-params]]
            [ring.middleware.params :refer [wrap-params]]))

(def projects-run-permission "projects:run:*")

(defn can-run-project-content?
  [rbac-service subject]
  (rbac/is-permitted? rbac-service subject projects-run-permission))

;; Puts the query parameters on :params with keyword keys.
(defn param-middleware
  [handler]
  (-> handler wrap-keyword-params wrap-params))
