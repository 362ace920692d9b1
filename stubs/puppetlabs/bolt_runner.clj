;; Stand-in for the pool of JRuby instances that run Bolt plans: it answers the plan's name and
;; the parameters it was given, Sensitive ones redacted as Bolt prints them. :delay-ms of the pool
;; stands for the time a plan takes.
(ns puppetlabs.bolt-runner)

(defn run-plan
  [{:keys [delay-ms]} plan-name params sensitive-names]
  (Thread/sleep (long (or delay-ms 0)))
  {:plan plan-name
   :parameters (reduce #(assoc %1 %2 "Sensitive [value redacted]")
                       params (filter #(contains? params %) sensitive-names))})
