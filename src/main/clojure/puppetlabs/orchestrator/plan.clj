;; Runs a stored plan job through the plan runner and records how it ended.
(ns puppetlabs.orchestrator.plan
  (:require [puppetlabs.bolt-runner :as bolt-runner]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.orchestrator.plan-job :as plan-job]))

;; The plan runs in a future so that this thread can time it. deref waits timeout seconds, e.g.
;; 1000 ms for a timeout of 1.
(defn plan-job-execution
  "Marks the job running and runs it; past timeout seconds the job is failed and kill-fn called."
  [{:keys [database]} jruby-pool job-id params kill-fn timeout]
  ;; The job is marked running before it is read back, so the state changes even if the lookup or
  ;; the run later fails.
  (plan-job/update-plan-job database job-id "running" nil)
  (let [{plan-name :name sensitive :sensitive_parameters} (plan-job/get-plan-job database job-id)
        run (future (bolt-runner/run-plan jruby-pool plan-name params (set sensitive)))
        result (deref run (* 1000 timeout) ::timeout)]
    ;; On timeout the future is cancelled and the job is marked failed with a plan-timeout error.
    ;; Only after that is kill-fn called.
    (if (= ::timeout result)
      (do (future-cancel run)
          (plan-job/update-plan-job database job-id "failed"
                                    {:kind "puppetlabs.orchestrator/plan-timeout"
                                     :msg (i18n/tru "Plan {0} timed out after {1} seconds" plan-name timeout)})
          (kill-fn))
      ;; Any other value, nil included, is stored as the finished result.
      (plan-job/update-plan-job database job-id "finished" result))))
