;; Stand-in for the maker's validators library, written from its callers. A validator takes a
;; value and returns nil when it is valid, else a message; all but required and not-optional pass
;; nil.
(ns puppetlabs.validators
  (:refer-clojure :exclude [boolean map])
  (:require [puppetlabs.i18n.core :as i18n]
            [slingshot.slingshot :refer [throw+]]))

(defn- check [pred msg]
  (fn [value] (when (and (some? value) (not (pred value))) msg)))

(defn required [value] (when (nil? value) "is required"))
(def not-optional required)
(def string (check string? "must be a string"))
(def positive-int (check #(and (integer? %) (pos? %)) "must be a positive integer"))
(def boolean (check boolean? "must be a boolean"))
(def map (check map? "must be a map"))

(defn validate
  "Checks m against pairs of key and validator; returns m, or throws a validation error naming
  the first key that fails."
  [m key-validators]
  (doseq [[k validator] (partition 2 key-validators)]
    (when-let [problem (validator (get m k))]
      (throw+ {:kind :puppetlabs.orchestrator/validation-error
               :msg (i18n/tru "Invalid {0}: {1}" (name k) problem)
               :details {:field k :value (get m k)}})))
  m)
