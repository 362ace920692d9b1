;; Reads project plans (<plan>.yaml) the way task-store reads tasks.
(ns puppetlabs.orchestrator.plan-store
  (:require [puppetlabs.orchestrator.task-store :as task-store]))

;; Returns nil for an unknown project or ref, so callers can tell that case apart from a project
;; with no plans.
(defn all-plans
  [store project]
  (some->> (task-store/project-content store project "plans" "yaml")
           (map #(select-keys % [:name :allowed]))))

(defn plan-data
  "The plan's description and parameters with :allowed in its metadata; nil when missing."
  [store plan-name project]
  ;; :allowed comes from bolt-project.yaml, not from the plan file, and is stored next to the
  ;; file's own description and parameters.
  (when-let [{:keys [file allowed]} (task-store/content-named store project "plans" "yaml" plan-name)]
    {:name plan-name
     :metadata (-> (task-store/read-yaml file)
                   (select-keys [:description :parameters])
                   (assoc :allowed allowed))}))
