;; Errors thrown with slingshot when project content can't be found.
(ns puppetlabs.orchestrator.errors
  (:require [puppetlabs.i18n.core :as i18n]))

;; Builds the slingshot map but does not throw it; callers throw+ it, and main's error-status maps
;; this :kind to 404.
(defn unknown-project-ref
  [{:keys [project_id ref] :as project}]
  {:kind :puppetlabs.orchestrator/unknown-project-ref
   :msg (i18n/tru "Project {0} has no ref {1}" project_id ref)
   :details project})

;; :details holds the project map plus the plan name, so the 404 body names the requested plan,
;; project and ref.
(defn unknown-project-plan
  [{:keys [project_id ref] :as project} plan-name]
  {:kind :puppetlabs.orchestrator/unknown-project-plan
   :msg (i18n/tru "Plan {0} not found in project {1} at ref {2}" plan-name project_id ref)
   :details (assoc project :plan plan-name)})

;; Built like unknown-project-plan, with the task name under :task in :details.
(defn unknown-project-task
  [{:keys [project_id ref] :as project} task-name]
  {:kind :puppetlabs.orchestrator/unknown-project-task
   :msg (i18n/tru "Task {0} not found in project {1} at ref {2}" task-name project_id ref)
   :details (assoc project :task task-name)})
