;; Defines the project_task command: its option schema, the list of body keys it passes on, and an
;; execute function. The function checks the user's project-run permission, resolves the scope to
;; nodes with the request's token and looks up the task's data in the project task store. It
;; rejects tasks marked as not allowed, then starts the job and answers with 202.
(ns ^{:doc "Run a task from a Project

  This command runs a job with the specified project, scope and options."} puppetlabs.orchestrator.command.project-task
  (:require [puppetlabs.validators :as v]
            [puppetlabs.orchestrator.api.utils :refer [can-run-project-content? projects-run-permission]]
            [puppetlabs.orchestrator.bolt.utils :as bolt-utils]
            [puppetlabs.orchestrator.command.utils :refer [defcommand is-scope is-targets project-command-option valid-task-name]]
            [puppetlabs.orchestrator.task :as task]
            [puppetlabs.orchestrator.task-store :as task-store]
            [puppetlabs.orchestrator.utils :refer [json-response extract-token-from-request]]
            [puppetlabs.i18n.core :as i18n]
            [schema.core :as sc]
            [slingshot.slingshot :refer [throw+]]))

;; Whitelist applied to the request body with select-keys; :project is left out because only its
;; :project_id and :ref are copied into the options.
(def task-accepted-options
  [:task :noop :scope :targets :transport :params :description :userdata :concurrency :timeout])

;; Per-option validators, types, descriptions and defaults; :task, :params and :scope are marked
;; required, while :project takes its spec from project-command-option.
(def task-command-options
  {:description {:validators [v/string],
                 :type       java.lang.String,
                 :description
                 "The description of the job",
                 :default    ""},
   :transport {:validators [v/string],
               :description "A definition of the transport to use.",
               :type java.lang.String,
               :default "pxp"}
   :concurrency {:validators [v/positive-int],
                 :description "Maximum number of targets to run at once"},
   :noop {:validators [v/boolean],
          :type       java.lang.Boolean,
          :description
          "Whether to run in noop",
          :default    false},
   :task {:validators [v/not-optional v/string valid-task-name]
          :type java.lang.String
          :description "The task to run"
          :required true}
   :params {:validators [v/not-optional v/map]
            :type sc/Any
            :description "The parameters for the task"
            :required true}
   :scope  {:validators [v/not-optional is-scope]
            :type sc/Any
            :description "A puppetdb query, a list of nodes to deploy, or a node-group UUID"
            :required true}
   :targets {:validators [is-targets]
             :type sc/Any
             :description "A collection of target objects for nodes to be run over ssh/winrm"}
   :project (project-command-option)
   :timeout {:validators [v/positive-int],
             :description "Time limit for execution of task on a node"},
   :userdata {:validators [v/map]
              :type sc/Any
              :description "Key/value pairs to store with the job"
              :default {}}})

;; :name evaluates to the string "project_task".
(def project_task
  {:description "Runs a project task on the nodes in the scope."
   :name (name 'project_task)
   :params task-command-options

   :execute
   ;; The config must supply the project task store and the RBAC service; body holds the validated
   ;; options, including the project map.
   (fn [{:keys [project-task-store rbac-tk-service] :as config} user
        {:keys [task project] :as body} request]
     ;; Permission is checked before any node lookup, so a user without it never triggers scope
     ;; resolution.
     (when-not (can-run-project-content? rbac-tk-service user)
       (throw+ {:kind :puppetlabs.orchestrator/not-permitted
                :msg (i18n/tru "User {0} does not have permission to run the task {1}"
                               (:login user) task)
                :details {:task task
                          :permission projects-run-permission}}))
     (let [options (assoc (select-keys body task-accepted-options)
                          :project_id (:project_id project)
                          :ref (:ref project))
           token (extract-token-from-request request)
           nodes (bolt-utils/scope->nodes config (:scope options) token user)
           node-data {:nodes nodes}]
       (let [task-data (task-store/task-data project-task-store (:task options) project)]
         ;; A task-data map with no :allowed key counts as allowed; only a present false or nil
         ;; value rejects the task.
         (when-not (get task-data :allowed true)
           (throw+ {:kind :puppetlabs.orchestrator/not-permitted
                    :msg (i18n/tru "Task {0} is not in the allowed list of tasks" (:task options))
                    :details {:task (:task options)}}))

         ;; The job is started with the type "task", and 202 tells the caller that it was accepted
         ;; rather than finished.
         (let [task-result (task/run-task node-data config "task" user options request task-data)]
           (json-response task-result 202)))))})
