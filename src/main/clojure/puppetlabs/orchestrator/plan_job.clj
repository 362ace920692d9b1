;; Plan jobs in PostgreSQL.
(ns puppetlabs.orchestrator.plan-job
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]))

;; The plan job states that have not yet ended.
(def running-states ["new" "running"])

;; parameters, the sensitive parameter names and userdata are stored as JSON, and the owner by
;; login only. Every new job starts in state "new", and the generated id is returned.
(defn create-plan-job
  [db plan-name parameters description userdata owner sensitive-parameter-names
   {:keys [project_id ref]} timeout]
  (:id (first (jdbc/insert! db :plan_jobs
                            {:name plan-name
                             :parameters (json/generate-string parameters)
                             :sensitive_parameters (json/generate-string sensitive-parameter-names)
                             :description description
                             :userdata (json/generate-string userdata)
                             :owner (:login owner)
                             :project_id project_id
                             :ref ref
                             :timeout timeout
                             :state "new"}))))

(defn get-plan-job
  [db id]
  ;; some-> returns nil for an unknown id instead of failing in the updates.
  (some-> (first (jdbc/query db ["SELECT * FROM plan_jobs WHERE id = ?" id]))
          (update :parameters json/parse-string true)
          ;; The names come back as keywords, e.g. ["password"] becomes (:password), which matches
          ;; the keyword keys of the parameters.
          (update :sensitive_parameters #(map keyword (json/parse-string %)))
          (update :userdata json/parse-string true)
          ;; result is NULL until the job is updated, so it is parsed only when present.
          (update :result #(some-> % (json/parse-string true)))))

(defn plan-status
  [db id]
  (:state (first (jdbc/query db ["SELECT state FROM plan_jobs WHERE id = ?" id]))))

(defn update-plan-job
  [db id state result]
  ;; result is always JSON-encoded, so a nil result is stored as the string "null" rather than
  ;; NULL.
  (jdbc/update! db :plan_jobs {:state state :result (json/generate-string result)} ["id = ?" id]))
