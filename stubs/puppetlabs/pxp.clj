;; Stand-in for the PXP agents that run tasks on other machines: it runs the task's
;; implementation file here, once per node, with the params as JSON on stdin.
(ns puppetlabs.pxp
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.string :as str])
  (:import (java.util.concurrent TimeUnit)))

(defn run-task
  "Runs the task on node; returns {:node :exit_code :output}, exit_code nil past the timeout."
  [{:keys [projects-dir]} node {:keys [files]} params timeout]
  (let [{{:keys [path] project :params} :uri} (first (remove #(str/ends-with? (:filename %) ".json") files))
        file (io/file projects-dir (:project_id project) (:ref project) path)
        process (.start (doto (ProcessBuilder. [(.getPath file)]) (.redirectErrorStream true)))]
    (with-open [in (.getOutputStream process)] (.write in (.getBytes (json/generate-string params))))
    (let [output (future (slurp (.getInputStream process)))
          done (.waitFor process (or timeout 600) TimeUnit/SECONDS)]
      (when-not done (.destroyForcibly process))
      {:node node :exit_code (when done (.exitValue process)) :output @output})))
