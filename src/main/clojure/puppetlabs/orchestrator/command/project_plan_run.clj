;; Defines the command that starts a plan from a project. The execute function passes the request
;; through validate-and-transform-input, which checks the parameters and the user's permission,
;; looks the plan up in the project plan store and resolves each parameter value. The plan data,
;; resolved values and job options then go to plan-submission/submit-plan. When submission yields
;; an id, the command answers with HTTP 202 and the id as the job name.
(ns ^{:doc "Project plan run command

    This command runs a plan with the supplied parameters from a bolt-project."} puppetlabs.orchestrator.command.project-plan-run
  (:require [puppetlabs.orchestrator.bolt.utils :as bolt-utils]
            [puppetlabs.orchestrator.command.utils :refer [defcommand project-command-option valid-plan-name validate-structured-params]]
            [puppetlabs.orchestrator.bolt.plan-submission :as plan-submission]
            [puppetlabs.orchestrator.errors :as errors]
            [puppetlabs.orchestrator.plan-store :as plan-store]
            [puppetlabs.orchestrator.api.utils :refer [can-run-project-content? projects-run-permission]]
            [puppetlabs.orchestrator.utils :refer [extract-token-from-request json-response]]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.validators :as v]
            [puppetlabs.kitchensink.core :as ks]
            [schema.core :as sc]
            [slingshot.slingshot :refer [throw+]]))

;; Option spec for the command. plan_name and params are required and must pass their validators.
;; description and userdata have defaults, while timeout has none here and must be a positive
;; integer when given.
(def plan-command-options
  {:plan_name {:validators [v/not-optional v/string valid-plan-name]
               :type java.lang.String
               :description "The plan to run"
               :required true}
   :project (project-command-option)
   :params {:validators [v/not-optional v/map]
            :type sc/Any
            :description "The parameters for the plan"
            :required true}
   :description {:validators [v/string]
                 :type java.lang.String
                 :description "The description of the plan"
                 :default ""}
   :userdata {:validators [v/map]
              :type sc/Any
              :description "Key/value pairs to store with the job"
              :default {}}
   :timeout {:validators [v/positive-int]
             :description "Time limit for plan execution"}})

;; Checks run in a fixed order: parameter structure, then RBAC permission, then plan lookup and
;; parameter resolution, then the plan's allowed flag. The function returns a map with
;; :param-values and :plan-data.
(defn validate-and-transform-input
  [{:keys [project-plan-store rbac-tk-service] :as config} user plan-name params project request]
  (validate-structured-params params)
  ;; The permission check comes before any plan-store read, so a refused user triggers no lookup or
  ;; parameter resolution.
  (when-not (can-run-project-content? rbac-tk-service user)
    (throw+ {:kind     :puppetlabs.orchestrator/not-permitted
             :msg      (i18n/tru "User {0} does not have permission to run the plan {1}"
                                 (:login user) plan-name)
             :details  {:plan plan-name
                        :permission projects-run-permission}}))
  ;; mapvals keeps every parameter key and replaces only its value. Resolution uses the caller's
  ;; request token and happens before the allowed check.
  (let [plan-data (plan-store/plan-data project-plan-store plan-name project)
        token (extract-token-from-request request)
        param-values (ks/mapvals #(bolt-utils/resolve-parameter-value config user token %) params)]
    (when (nil? plan-data)
      (throw+ (errors/unknown-project-plan project plan-name)))
    ;; plans without an explicit :allowed flag are treated as allowed
    (when-not (get-in plan-data [:metadata :allowed] true)
      ;; For example, metadata {:allowed false} throws here, while metadata with no :allowed key
      ;; falls back to true and passes.
      (throw+ {:kind :puppetlabs.orchestrator/not-permitted
               :msg (i18n/tru "Plan {0} is not in the allowed list of plans" plan-name)
               :details {:plan plan-name}}))
    {:param-values param-values
     :plan-data plan-data}))

;; Command definition map. :name is the string "project_plan_run" taken from the symbol.
(def project_plan_run
  {:description "Start a plan with the given parameters"
   :name (name 'project_plan_run)
   :params plan-command-options
   :execute (fn [{:keys [plan-submitter] :as config} user {plan-name :plan_name
                                                           params :params
                                                           project :project
                                                           description :description
                                                           userdata :userdata
                                                           timeout :timeout}
                 request]
              (let [{:keys [param-values
                            plan-data]}
                         (validate-and-transform-input config user plan-name params project request)
                    options {:description description
                             :userdata userdata
                             :project_id (:project_id project)
                             :ref (:ref project)
                             :timeout timeout}]
                ;; If submit-plan returns nil, when-let makes execute return nil and no response
                ;; map is built. An id of 42 yields the body {:name "42"} with status 202.
                (when-let [plan-id (plan-submission/submit-plan plan-submitter :project_plan
                                                                plan-name plan-data param-values options user)]
                  (json-response {:name (str plan-id)} 202))))})
