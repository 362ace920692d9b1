;; Implements the "project_plan" job type: it checks plan input, splits it into plain and sensitive
;; parameters, turns a scheduled job into a stored plan job, and runs that job under the job
;; tracker. At submission, validate-and-transform-data keeps only plain parameters in the job input
;; and sets the sensitive ones apart. create-submitted-job merges them back, validates again
;; against the project ref, splits again, and stores only the plain values. execute-job reloads the
;; stored job, adds the sensitive values back, and starts plan execution. The record's config,
;; encryption key and tracker are shared by all methods.
(ns puppetlabs.orchestrator.job-type.project-plan
  (:require [puppetlabs.kitchensink.core :as ks]
            [puppetlabs.orchestrator.plan :as plan]
            [puppetlabs.orchestrator.command :as command]
            [puppetlabs.orchestrator.command.project-plan-run :as ppr]
            [puppetlabs.orchestrator.plan-job :as plan-job]
            [puppetlabs.orchestrator.job-tracker :as job-tracker]
            [puppetlabs.orchestrator.job-type :refer [JobType partition-parameters sensitive-input-parameters]]))

;; Schema of the raw job input, before sensitive parameters are partitioned out.
(def project-plan-raw-job-input-schema {:name (:plan_name ppr/plan-command-options)
                                        :parameters (:params ppr/plan-command-options)
                                        :timeout (:timeout ppr/plan-command-options)})

(defrecord ProjectPlanJobType [config encryption-key job-tracker]
  JobType
  (type-name [_this]
    "project_plan")

  (validate-and-transform-data [_this owner project raw-job-input]
    ;; Checks the raw input before defaults are filled in, so the input is validated as it was
    ;; given.
    (command/validate {:params project-plan-raw-job-input-schema} raw-job-input)
    ;; Example: parameters {:a 1 :pw "x"} with :pw marked sensitive by the plan give input
    ;; :parameters {:a 1} and :sensitive_parameters [:pw], and sensitive_input {:parameters {:pw
    ;; "x"}}.
    (let [{name :name parameters :parameters timeout :timeout} (command/apply-defaults {:params project-plan-raw-job-input-schema} raw-job-input)
          {plan-data :plan-data} (ppr/validate-and-transform-input config owner name parameters project nil)
          [plain-parameters sensitive-params] (partition-parameters plan-data parameters)
          ;; nil when there are no sensitive parameters
          sensitive-input (if (empty? sensitive-params) nil {:parameters sensitive-params})
          input {:name name
                 :parameters plain-parameters
                 :sensitive_parameters (vec (keys sensitive-params))
                 :timeout timeout}]
      {:input input
       :sensitive_input sensitive-input}))

  ;; Returns a pair of the new job id and the sensitive input, whose parameters are replaced by the
  ;; values split out here.
  (create-submitted-job [_this db scheduled-job]
    ;; The scheduled job's input holds only the plain parameters; the sensitive
    ;; ones are looked up separately and merged back in
    (let [{:keys [owner description userdata project_id ref id]} scheduled-job
          sensitive-input (:sensitive_input (sensitive-input-parameters db id encryption-key))
          {name :name parameters :parameters timeout :timeout} (ks/deep-merge (:input scheduled-job) sensitive-input)
          project {:project_id project_id :ref ref}
          ;; re-partition with the retrieved plan data
          {plan-data :plan-data param-values :param-values} (ppr/validate-and-transform-input config owner name parameters project nil)
          [plain-param-values sensitive-param-values] (partition-parameters plan-data param-values)
          sensitive-input (assoc sensitive-input :parameters sensitive-param-values)
          timeout-or-default (or timeout (:default-plan-timeout config))
          job-id (plan-job/create-plan-job db name plain-param-values description userdata
                                           owner (keys sensitive-param-values) project timeout-or-default)]
      ;; Return the created job id as well as the sensitive_input object
      ;; updated with the re-partitioned sensitive parameter values
      [job-id sensitive-input]))

  (execute-job [_this job-id sensitive-input]
    ;; Sensitive parameters are merged with the stored plain parameters before
    ;; being handed to plan-job-execution
    (let [plan-job (plan-job/get-plan-job (:database config) job-id)
          params (merge (:parameters sensitive-input)
                        ;; The stored plain parameters come last in the merge, so they win over a
                        ;; sensitive value with the same key.
                        (:parameters plan-job))
          tracker-id (str "plan" job-id)
          kill-fn #(job-tracker/stop-job job-tracker tracker-id)]
      ;; Job 42 is tracked as "plan42"; kill-fn stops that same id, so the running plan can have
      ;; itself stopped through the tracker.
      (job-tracker/run-job job-tracker tracker-id #(plan/plan-job-execution config
                                                                           (:jruby-pool config)
                                                                           job-id
                                                                           params
                                                                           kill-fn
                                                                           ;; The timeout stored on the job, which
                                                                           ;; create-submitted-job already resolved to the
                                                                           ;; config default when none was given.
                                                                           (:timeout plan-job)))))

  ;; Reports nothing for this job type.
  (report-scheduled-job [_this _activity-reporter _owner _start-time _job-input] nil)

  (job-running? [_this job-id]
    (let [status (plan-job/plan-status (:database config) job-id)]
      ;; Converts the matched status, or nil, into true or false.
      (some? (some #{status} plan-job/running-states)))))
