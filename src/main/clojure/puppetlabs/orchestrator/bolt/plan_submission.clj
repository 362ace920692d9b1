;; Submits plans: the job type checks the input, the submitted job is stored with its sensitive
;; input encrypted, then the job type creates and runs the job.
(ns puppetlabs.orchestrator.bolt.plan-submission
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [puppetlabs.orchestrator.job-type :as job-type])
  (:import (java.security SecureRandom)
           (javax.crypto Cipher)))

;; Encrypts data as JSON with AES-GCM under a fresh random 12-byte IV and returns the IV followed
;; by the ciphertext. job-type/sensitive-input-parameters reads that layout back by taking the
;; first 12 bytes as the IV.
(defn- encrypt
  [encryption-key data]
  ;; With nil or false data there is no sensitive input, so nil is returned and the column stays
  ;; empty instead of holding an encrypted "null".
  (when data
    (let [iv (byte-array 12)]
      ;; Each call draws a new IV, because GCM must not reuse an IV under the same key.
      (.nextBytes (SecureRandom.) iv)
      (byte-array (concat iv (.doFinal (job-type/aes-cipher Cipher/ENCRYPT_MODE encryption-key iv)
                                       (.getBytes (json/generate-string data) "UTF-8")))))))

;; Works in a fixed order: validate, store the submitted row, create the job, link the row to the
;; job, then execute.
(defn submit-plan
  "Returns the id of the plan job started."
  [{:keys [database encryption-key job-types]} type-key plan-name plan-data param-values options user]
  ;; The submitted_jobs row is inserted before the job exists so that its id can be passed to
  ;; create-submitted-job. Its job_id is filled in afterwards.
  (let [project (select-keys options [:project_id :ref])
        job-type (get job-types type-key)
        {:keys [input sensitive_input]} (job-type/validate-and-transform-data
                                         job-type user project
                                         {:name plan-name :parameters param-values :timeout (:timeout options)})
        id (:id (first (jdbc/insert! database :submitted_jobs
                                     {:type (job-type/type-name job-type)
                                      :owner (:login user)
                                      :input (json/generate-string input)
                                      :sensitive_input (encrypt encryption-key sensitive_input)})))
        [job-id sensitive-input] (job-type/create-submitted-job
                                  job-type database (assoc options :id id :owner user :input input))]
    ;; Links the submitted row to the created job; the service test uses this link to find the
    ;; encrypted row by job_id.
    (jdbc/update! database :submitted_jobs {:job_id job-id} ["id = ?" id])
    ;; Executes with the sensitive input that create-submitted-job returned, not by decrypting what
    ;; was just stored.
    (job-type/execute-job job-type job-id sensitive-input)
    job-id))
