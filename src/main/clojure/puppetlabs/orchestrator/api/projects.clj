;; Serves read-only HTTP endpoints that list or describe a project's tasks and plans at a given
;; ref. Each handler validates the required :ref query parameter and reads from the task or plan
;; store while holding the file-sync read lock. It then builds a JSON body whose :permitted flag
;; combines the subject's RBAC right to run project content with each item's own :allowed value.
;; Unknown refs and plans are reported by throwing slingshot errors. The app function mounts the
;; four GET routes.
(ns puppetlabs.orchestrator.api.projects
  (:require [puppetlabs.comidi :as comidi]
            [puppetlabs.orchestrator.command.utils :as orch-command-utils]
            [puppetlabs.orchestrator.api.utils :refer [can-run-project-content?] :as orch-api-utils]
            [puppetlabs.orchestrator.task :as task]
            [puppetlabs.orchestrator.utils :as orch-utils :refer [in-lock json-response]]
            [puppetlabs.orchestrator.plan-store :as plan-store]
            [puppetlabs.orchestrator.task-store :as task-store]
            [puppetlabs.validators :as v]
            [compojure.response]
            [puppetlabs.orchestrator.errors :as errors]
            [slingshot.slingshot :refer [throw+ try+]]))

;; Returns the project and its tasks sorted by name; a nil result from the store is treated as an
;; unknown ref.
(defn list-tasks
  [{:keys [file-sync-lock project-task-store rbac-tk-service] :as _service-config}
   {:keys [project_id]}
   {:keys [params subject] :as request}]
  ;; Checked once per request, then ANDed with each task's :allowed, so a subject without this
  ;; right sees every item as not permitted.
  (let [can-run-project-content (can-run-project-content? rbac-tk-service subject)
        params     (v/validate
                    params
                    [:ref v/required :ref orch-command-utils/valid-ref])
        ref        (:ref params)
        project    {:project_id project_id
                    :ref        ref}
        ;; realize the tasks while the read lock is still held
        tasks      (try+
                    ;; The read lock keeps file-sync from changing project content mid-read, and
                    ;; doall forces the lazy result before finally releases the lock; without it,
                    ;; the sequence could be realized after unlocking.
                    (.lock (.readLock file-sync-lock))
                    (doall (task-store/all-tasks project-task-store project))
                    (finally
                      (.unlock (.readLock file-sync-lock))))]
    ;; An empty sequence is truthy in Clojure, so a ref with no tasks still returns an empty :items
    ;; list; only nil raises unknown-project-ref.
    (if tasks
      (json-response
       {:project project
        :items (sort-by :name (for [task tasks]
                                ;; The parsed parts build the id; for project "p1", module "mod"
                                ;; and task "run" the path is /projects/p1/tasks/mod/run, while
                                ;; :name keeps the store's canonical name.
                                (let [canonical-task-name (:name task)
                                      [module-name task-name] (orch-utils/parse-task-or-plan-name canonical-task-name)]
                                  {:id (orch-utils/abs-url request (format "/projects/%s/tasks/%s/%s"
                                                                           project_id module-name task-name))
                                   :name canonical-task-name
                                   :permitted (and can-run-project-content (:allowed task))})))})
      (throw+ (errors/unknown-project-ref project)))))

;; Rebuilds the canonical name from the module and task-name route segments and returns that task's
;; metadata and files.
(defn task-detail
  [{:keys [file-sync-lock project-task-store rbac-tk-service] :as _service-config}
   {:keys [project_id module task-name]}
   {:keys [params subject] :as request}]
  (let [can-run-project-content (can-run-project-content? rbac-tk-service subject)
        params         (v/validate
                        params
                        [:ref v/required :ref orch-command-utils/valid-ref])
        project        {:project_id project_id
                        :ref        (:ref params)}
        canonical-name (orch-utils/canonical-task-or-plan-name module task-name)
        {:keys [metadata files] :as task}
        (try+
         (.lock (.readLock file-sync-lock))
         (task-store/task-data project-task-store canonical-name project)
         (finally
           (.unlock (.readLock file-sync-lock))))]
    ;; Runs after the lock is released and before any response is built, so its checks apply to
    ;; whatever the store returned, including nil.
    (task/validate-project-task-data canonical-name
                                     project
                                     task)
    (json-response
     {:id       (orch-utils/abs-url request (format "/projects/%s/tasks/%s/%s"
                                                    project_id module task-name))
      :name     canonical-name
      :permitted (and can-run-project-content (:allowed task))
      :metadata metadata
      :files    files
      :project  project})))

;; Same flow as list-tasks, but :name is rebuilt from the parsed module and plan parts rather than
;; taken straight from the store.
(defn list-plans
  [{:keys [file-sync-lock project-plan-store rbac-tk-service] :as _service-config}
   {:keys [project_id]}
   {:keys [params subject] :as request}]
  (let [can-run-project-content (can-run-project-content? rbac-tk-service subject)
        params       (v/validate
                      params
                      [:ref v/required :ref orch-command-utils/valid-ref])
        ref          (:ref params)
        project      {:project_id project_id
                      :ref        ref}
        ;; realize the plans while the read lock is still held
        plans        (try+
                      (.lock (.readLock file-sync-lock))
                      (doall (plan-store/all-plans project-plan-store project))
                      (finally
                        (.unlock (.readLock file-sync-lock))))]
    ;; As with tasks, only a nil store result means an unknown ref; no plans gives empty :items.
    (if plans
      (json-response
       {:project project
        :items (sort-by :name (for [plan plans]
                                (let [canonical-plan-name (:name plan)
                                      [module-name plan-name] (orch-utils/parse-task-or-plan-name canonical-plan-name)
                                      canonical-name (orch-utils/canonical-task-or-plan-name module-name plan-name)]
                                  {:id (orch-utils/abs-url request
                                                           (format "/projects/%s/plans/%s/%s"
                                                                   project_id
                                                                   module-name
                                                                   plan-name))
                                   :name canonical-name
                                   :permitted (and can-run-project-content (:allowed plan))})))})
      (throw+ (errors/unknown-project-ref project)))))

;; Unlike task-detail, the plan's :allowed flag sits inside its metadata rather than at the top
;; level.
(defn plan-detail
  [{:keys [file-sync-lock project-plan-store rbac-tk-service] :as _service-config}
   {:keys [project_id module plan-name]}
   {:keys [params subject] :as request}]
  (let [can-run-project-content (can-run-project-content? rbac-tk-service subject)
        params           (v/validate
                          params
                          [:ref v/required :ref orch-command-utils/valid-ref])
        project        {:project_id project_id
                        :ref        (:ref params)}
        canonical-name (orch-utils/canonical-task-or-plan-name module plan-name)
        {:keys [metadata] :as plan}
        (try+
         (.lock (.readLock file-sync-lock))
         (plan-store/plan-data project-plan-store canonical-name project)
         (finally
           (.unlock (.readLock file-sync-lock))))]
    ;; A missing plan is the only case checked here; it throws unknown-project-plan naming the
    ;; project and canonical name.
    (if (nil? plan)
      (throw+ (errors/unknown-project-plan project canonical-name)))
    (json-response
     {:name     canonical-name
      :id       (orch-utils/abs-url
                 request
                 (format "/projects/%s/plans/%s/%s"
                         project_id
                         module
                         plan-name))
      :metadata (dissoc metadata :allowed)
      :project  project
      :permitted (and can-run-project-content (:allowed metadata))})))

;; Constrains the last path segment: a lowercase letter, then lowercase letters, digits or
;; underscores, optionally followed by "::" and a segment that may also hold colons; "run" and
;; "mod::run" match, "Run" does not.
(def name-regex #"[a-z][a-z0-9_]*(::[a-z][a-z0-9_:]*)?")

(defn app
  "Returns the routes for the project tasks and plans API, including endpoints to list tasks and
  to retrieve a single task."
  [service-config]
  ;; Every route below is wrapped in orch-api-utils/param-middleware, so each handler receives the
  ;; request only after it has passed through that middleware.
  (comidi/wrap-routes
    (comidi/routes
      [["/" :project_id "/tasks"]
       {:get (fn [request]
               ;; Handlers return data from json-response; render turns it into the response for
               ;; this request, and errors thrown by the handler propagate from here.
               (compojure.response/render
                 (list-tasks service-config (:route-params request) request)
                 request))
        }]

      [["/" :project_id "/tasks/" :module "/" [name-regex :task-name]]
       {:get (fn [request]
               (compojure.response/render
                 (task-detail service-config (:route-params request) request)
                 request))
        }]

      [["/" :project_id "/plans"]
       {:get (fn [request]
               (compojure.response/render
                 (list-plans service-config (:route-params request) request)
                 request))
        }]

      [["/" :project_id "/plans/" :module "/" [name-regex :plan-name]]
       {:get (fn [request]
               (compojure.response/render
                 (plan-detail service-config (:route-params request) request)
                 request))
        }])
    orch-api-utils/param-middleware
    ))
