;; Keeps the futures of running jobs by id (an atom of {id future}) so that they can be stopped.
(ns puppetlabs.orchestrator.job-tracker)

(defn run-job
  "Runs f in a future kept under id until it is done."
  [tracker id f]
  (let [tracked (promise)
        job (future @tracked (try (f) (finally (swap! tracker dissoc id))))]
    (swap! tracker assoc id job)
    (deliver tracked true)
    job))

(defn stop-job
  [tracker id]
  (some-> (get @tracker id) future-cancel))
