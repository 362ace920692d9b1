;; The protocol of job types, and the parts of submitted jobs they share: plain and Sensitive
;; parameters, and the sensitive input stored AES-encrypted.
(ns puppetlabs.orchestrator.job-type
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc])
  (:import (java.security MessageDigest)
           (java.util Arrays)
           (javax.crypto Cipher)
           (javax.crypto.spec GCMParameterSpec SecretKeySpec)))

(defprotocol JobType
  (type-name [this])
  (validate-and-transform-data [this owner project raw-job-input])
  (create-submitted-job [this db scheduled-job])
  (execute-job [this job-id sensitive-input])
  (report-scheduled-job [this activity-reporter owner start-time job-input])
  (job-running? [this job-id]))

;; Splits params into [plain sensitive] by the plan's Sensitive parameter types.
(defn partition-parameters
  [plan-data params]
  (let [sensitive? #(some->> (get-in plan-data [:metadata :parameters (key %) :type])
                             (re-find #"^Sensitive"))]
    [(into {} (remove sensitive? params)) (into {} (filter sensitive? params))]))

(defn aes-cipher
  "An AES-GCM cipher in mode, its key derived from the configured encryption key."
  [mode encryption-key iv]
  (doto (Cipher/getInstance "AES/GCM/NoPadding")
    (.init (int mode)
           (SecretKeySpec. (.digest (MessageDigest/getInstance "SHA-256") (.getBytes (str encryption-key) "UTF-8")) "AES")
           (GCMParameterSpec. 128 iv))))

;; The stored bytes are the 12-byte IV, then the ciphertext of the JSON.
(defn sensitive-input-parameters
  [db id encryption-key]
  (let [data (:sensitive_input (first (jdbc/query db ["SELECT sensitive_input FROM submitted_jobs WHERE id = ?" id])))]
    {:sensitive_input
     (when data
       (-> (aes-cipher Cipher/DECRYPT_MODE encryption-key (Arrays/copyOf data 12))
           (.doFinal data 12 (- (alength data) 12))
           (String. "UTF-8")
           (json/parse-string true)))}))
