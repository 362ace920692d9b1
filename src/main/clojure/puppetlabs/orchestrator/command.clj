;; Checks a command's input against its option specs and serves the command endpoints.
(ns puppetlabs.orchestrator.command
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [puppetlabs.validators :as v]))

(defn validate
  [{:keys [params]} input]
  (v/validate input (mapcat (fn [[k {:keys [validators required]}]]
                              (mapcat #(vector k %) (cond->> validators required (cons v/required))))
                            params)))

(defn apply-defaults
  [{:keys [params]} input]
  (reduce-kv (fn [m k spec]
               (if (and (contains? spec :default) (nil? (get m k))) (assoc m k (:default spec)) m))
             input params))

;; Ring handler for a command: the JSON body is validated, given its defaults and executed.
(defn handler
  [config command]
  (fn [{:keys [subject body] :as request}]
    (let [input (some-> body io/reader (json/parse-stream true))]
      (validate command input)
      ((:execute command) config subject (apply-defaults command input) request))))
