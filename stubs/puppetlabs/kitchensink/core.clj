;; Stand-in for the maker's kitchensink utility library: the members its callers use.
(ns puppetlabs.kitchensink.core)

(defn mapvals
  "Applies f to every value of m."
  [f m]
  (into {} (for [[k v] m] [k (f v)])))

(defn deep-merge
  "Merges maps, merging nested maps too; the last non-map value wins."
  [& maps]
  (if (every? #(or (map? %) (nil? %)) maps)
    (apply merge-with deep-merge maps)
    (last maps)))
