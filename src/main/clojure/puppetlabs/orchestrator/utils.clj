;; Helpers shared by the API and the commands: locking, JSON responses, task and plan names, URLs
;; and the request's token.
(ns puppetlabs.orchestrator.utils
  (:require [cheshire.core :as json]
            [clojure.string :as str]))

(defmacro in-lock
  "Runs body while holding lock."
  [lock & body]
  `(let [lock# ~lock]
     (.lock lock#)
     (try ~@body (finally (.unlock lock#)))))

(defn json-response
  [body & [status]]
  {:status (or status 200)
   :headers {"Content-Type" "application/json"}
   :body (json/generate-string body)})

;; "mod" -> ["mod" "init"], "mod::a::b" -> ["mod" "a::b"]
(defn parse-task-or-plan-name
  [canonical-name]
  (let [[module-name item-name] (str/split canonical-name #"::" 2)]
    [module-name (or item-name "init")]))

;; The inverse of parse-task-or-plan-name: "mod" "init" -> "mod".
(defn canonical-task-or-plan-name
  [module-name item-name]
  (if (= "init" item-name) module-name (str module-name "::" item-name)))

(defn abs-url
  [{:keys [scheme server-name server-port]} path]
  (format "%s://%s:%s/orchestrator/v1%s" (name scheme) server-name server-port path))

(defn extract-token-from-request
  [request]
  (get-in request [:headers "x-authentication"]))
