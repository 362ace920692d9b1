;; Stand-in for the maker's comidi routing library, written from its callers: routes are plain
;; bidi route pairs, so bidi.ring/make-handler serves them.
(ns puppetlabs.comidi
  (:require [clojure.walk :as walk]))

(defn routes
  "Joins route pairs into one bidi route."
  [& route-pairs]
  ["" (vec route-pairs)])

(defn wrap-routes
  "Wraps every handler inside the routes with middleware."
  [routes middleware]
  (walk/postwalk #(if (fn? %) (middleware %) %) routes))
