;; Runs project tasks: a job in PostgreSQL, the task run on each node through the transport.
(ns puppetlabs.orchestrator.task
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [puppetlabs.orchestrator.errors :as errors]
            [puppetlabs.orchestrator.job-tracker :as job-tracker]
            [puppetlabs.orchestrator.utils :refer [abs-url]]
            [puppetlabs.pxp :as pxp]
            [slingshot.slingshot :refer [throw+]]))

;; task is the requested name and task-data the result of the lookup; a nil lookup throws the
;; unknown-task error, which main answers with 404.
(defn validate-project-task-data
  [task-name project task]
  (when (nil? task)
    (throw+ (errors/unknown-project-task project task-name))))

(defn run-task
  "Stores the job and runs the task on its nodes, at most :concurrency at once, under the job
  tracker; each node's state and result and the job's end state are recorded."
  [{:keys [nodes]} {:keys [database job-tracker transport]} type user
   {:keys [task params noop timeout concurrency project_id ref] :as options} request task-data]
  ;; The check runs before the job row is written, so an unknown task leaves no job behind.
  (validate-project-task-data task {:project_id project_id :ref ref} task-data)
  ;; The job row is written as running before any node runs, and the caller gets its URL back at
  ;; once while the nodes run in the tracked future.
  (let [job-id (:id (first (jdbc/insert! database :jobs {:type type
                                                         :owner (:login user)
                                                         :options (json/generate-string options)
                                                         :nodes (json/generate-string nodes)
                                                         :state "running"})))
        task-params (cond-> params noop (assoc :_noop true))
        run-node (fn [node]
                   ;; Exit code 0 means finished; any other code, including a missing one, means
                   ;; failed. Each node's row is written as soon as that node ends.
                   (let [{:keys [exit_code] :as result} (pxp/run-task transport node task-data task-params timeout)
                         state (if (= 0 exit_code) "finished" "failed")]
                     (jdbc/insert! database :job_nodes {:job_id job-id :node node :state state
                                                        :result (json/generate-string result)})
                     state))]
    ;; The tracker key is "task" plus the job id, e.g. "task42", so job-tracker/stop-job can cancel
    ;; the whole run.
    (job-tracker/run-job job-tracker (str "task" job-id)
                         #(let [states (doall (mapcat (fn [batch] (doall (pmap run-node batch)))
                                                      ;; Without :concurrency all nodes form a single
                                                      ;; batch, and max 1 keeps the size positive when
                                                      ;; nodes is empty. For example, 5 nodes with
                                                      ;; concurrency 2 give batches of 2, 2 and 1.
                                                      (partition-all (or concurrency (max 1 (count nodes))) nodes)))]
                            ;; every? holds on no states, so a job with no nodes ends as finished.
                            (jdbc/update! database :jobs
                                          {:state (if (every? #{"finished"} states) "finished" "failed")}
                                          ["id = ?" job-id])))
    {:job {:id (abs-url request (str "/jobs/" job-id)) :name (str job-id)}}))
