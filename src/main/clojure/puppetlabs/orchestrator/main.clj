;; Starts the service: reads the EDN config file named by the first argument, applies the database
;; schema and serves the projects API and the project commands with ring-jetty.
(ns puppetlabs.orchestrator.main
  (:require [bidi.ring :as bidi-ring]
            [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.orchestrator.api.projects :as projects]
            [puppetlabs.orchestrator.command :as command]
            [puppetlabs.orchestrator.command.project-plan-run :refer [project_plan_run]]
            [puppetlabs.orchestrator.command.project-task :refer [project_task]]
            [puppetlabs.orchestrator.job-type.project-plan :refer [->ProjectPlanJobType]]
            [puppetlabs.orchestrator.utils :refer [extract-token-from-request json-response]]
            [puppetlabs.rbac :as rbac]
            [ring.adapter.jetty :as jetty]
            [slingshot.slingshot :refer [try+]])
  (:import (java.util.concurrent.locks ReentrantReadWriteLock))
  (:gen-class))

;; Both stores share one map that holds only projects-dir. The users and inventory files are read
;; as EDN once, when the config is built, not on each request.
(defn service-config
  "Builds the config map the handlers destructure from the settings of the config file."
  [{:keys [projects-dir users-file inventory-file database encryption-key default-plan-timeout
           plan-runner]}]
  (let [store {:projects-dir projects-dir}
        config {:file-sync-lock (ReentrantReadWriteLock.)
                :project-task-store store
                :project-plan-store store
                :rbac-tk-service (edn/read-string (slurp users-file))
                :inventory (edn/read-string (slurp inventory-file))
                :transport store
                :database database
                :jruby-pool plan-runner
                :default-plan-timeout default-plan-timeout
                :job-tracker (atom {})}]
    ;; The job type gets the config built just above, so it shares the service's job-tracker atom;
    ;; that config has no :plan-submitter key.
    (assoc config :plan-submitter
           {:database database
            :encryption-key encryption-key
            :job-types {:project_plan (->ProjectPlanJobType config encryption-key (:job-tracker config))}})))

;; Lists the error kinds that app answers with a status. A thrown kind that is not listed here
;; doesn't match app's catch and propagates out of the handler.
(def error-status
  {:puppetlabs.orchestrator/validation-error 400
   :puppetlabs.orchestrator/not-permitted 403
   :puppetlabs.orchestrator/unknown-project-ref 404
   :puppetlabs.orchestrator/unknown-project-plan 404
   :puppetlabs.orchestrator/unknown-project-task 404})

(defn app
  [config]
  ;; The routes are built once for each call of app, not once for each request.
  (let [routes (bidi-ring/make-handler
                ["/orchestrator/v1"
                 [["/projects" [(projects/app config)]]
                  ["/command/project_task" {:post (command/handler config project_task)}]
                  ["/command/project_plan_run" {:post (command/handler config project_plan_run)}]]])]
    (fn [request]
      (try+
       ;; Authentication comes before routing, so a missing or unknown token gives 401 even on a
       ;; path that doesn't exist.
       (if-let [subject (rbac/token->subject (:rbac-tk-service config) (extract-token-from-request request))]
         ;; The bidi handler returns nil when no route matches, so that case falls through to the
         ;; 404 body.
         (or (routes (assoc request :subject subject))
             (json-response {:kind :puppetlabs.orchestrator/not-found :msg (i18n/tru "Not found")} 404))
         (json-response {:kind :puppetlabs.orchestrator/not-authenticated
                         :msg (i18n/tru "A valid X-Authentication token is required")} 401))
       ;; The selector looks up the thrown map's :kind, and the response status is that kind's
       ;; entry. For example, unknown-project-task gives 404, and msg and details go into the body.
       (catch (error-status (:kind %)) {:keys [kind msg details]}
         (json-response {:kind kind :msg msg :details details} (error-status kind)))))))

(defn -main
  [config-file]
  (let [settings (edn/read-string (slurp config-file))
        config (service-config settings)]
    ;; The schema SQL runs on every start, before jetty serves any request.
    (jdbc/execute! (:database config) [(slurp (io/resource "schema.sql"))])
    ;; With ring-jetty's default join, this call blocks the main thread for as long as the server
    ;; runs.
    (jetty/run-jetty (app config) {:port (:port settings)})))
