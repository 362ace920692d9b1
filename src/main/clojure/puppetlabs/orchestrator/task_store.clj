;; Reads project tasks from <projects-dir>/<project_id>/<ref>/: the project's own tasks/ under the
;; name in bolt-project.yaml, and modules/<mod>/tasks/.
(ns puppetlabs.orchestrator.task-store
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.walk :as walk]
            [puppetlabs.orchestrator.utils :refer [canonical-task-or-plan-name]])
  (:import (java.nio.file Files)
           (java.security MessageDigest)
           (org.yaml.snakeyaml Yaml)))

;; Each Java Map is rebuilt with keyword keys, and each List becomes a vector. prewalk then
;; descends into the rebuilt value, so nested YAML is converted as well.
(defn read-yaml
  "Parses a YAML file into Clojure data with keyword keys."
  [file]
  (walk/prewalk #(cond (instance? java.util.Map %) (into {} (for [[k v] %] [(keyword k) v]))
                       (instance? java.util.List %) (vec %)
                       :else %)
                (.load (Yaml.) (slurp file))))

;; Returns nil unless <projects-dir>/<project_id>/<ref> is a directory; this is how an unknown
;; project or ref is detected.
(defn- project-root
  [{:keys [projects-dir]} {:keys [project_id ref]}]
  (let [root (io/file projects-dir project_id ref)]
    (when (.isDirectory root) root)))

(defn project-content
  "Every <name>.<ext> file under the project's kind (\"tasks\" or \"plans\") folders as
  {:name :file :allowed :path}, :path relative to the project; nil for an unknown project or ref. bolt-project.yaml's list of that kind
  names what is allowed; without one everything is."
  [store project kind ext]
  (when-let [root (project-root store project)]
    ;; If bolt-project.yaml has no list for this kind, allowed is nil and everything is allowed; an
    ;; empty list allows nothing.
    (let [bolt-project (read-yaml (io/file root "bolt-project.yaml"))
          allowed (some-> (get bolt-project (keyword kind)) set)]
      ;; The project's own folder comes first, named by :name in bolt-project.yaml, followed by
      ;; each module under modules/ in sorted order. A missing folder lists as nil, and sort turns
      ;; that into no entries.
      (for [[module-name dir] (cons [(:name bolt-project) (io/file root kind)]
                                    (for [module (sort (.listFiles (io/file root "modules")))]
                                      [(.getName module) (io/file module kind)]))
            file (sort (.listFiles dir))
            :let [[_ base] (re-matches (re-pattern (str "(.+)\\." ext)) (.getName file))]
            :when base
            :let [canonical-name (canonical-task-or-plan-name module-name base)]]
        {:name canonical-name
         :file file
         :allowed (or (nil? allowed) (contains? allowed canonical-name))
         :path (str (.relativize (.toPath root) (.toPath file)))}))))

;; Scans all content on every call and takes the first match in project-content's order, so the
;; project's own folder wins over a module with the same canonical name.
(defn content-named
  "The project-content entry named item-name; nil when missing."
  [store project kind ext item-name]
  (first (filter #(= item-name (:name %)) (project-content store project kind ext))))

;; Formats the hex digest with zero-padding to 64 characters, because BigInteger drops leading zero
;; digits.
(defn- sha256 [file]
  (format "%064x" (BigInteger. 1 (.digest (MessageDigest/getInstance "SHA-256")
                                          (Files/readAllBytes (.toPath file))))))

(defn all-tasks
  [store project]
  ;; Like all-plans, returns nil for an unknown project or ref and otherwise a name and an allowed
  ;; flag for each task.
  (some->> (project-content store project "tasks" "json")
           (map #(select-keys % [:name :allowed]))))

(defn task-data
  "The task's metadata, its other <task>.* files and whether it is allowed; nil when missing."
  [store task-name project]
  ;; base keeps the trailing dot, e.g. "init.json" gives "init.", so "init.sh" counts as one of the
  ;; task's files but "initial.sh" does not. Each file's uri path is relative to the project, e.g.
  ;; tasks/init.sh.
  (when-let [{:keys [file allowed path]} (content-named store project "tasks" "json" task-name)]
    (let [base (str/replace (.getName file) #"json$" "")]
      {:name task-name
       :metadata (json/parse-string (slurp file) true)
       :allowed allowed
       :files (vec (for [f (sort (.listFiles (.getParentFile file)))
                         :when (and (str/starts-with? (.getName f) base) (not= f file))]
                     {:filename (.getName f)
                      :sha256 (sha256 f)
                      :size_bytes (.length f)
                      :uri {:path (str (.getParent (io/file path)) "/" (.getName f))
                            :params (select-keys project [:project_id :ref])}}))})))
