;; Tests the service through its handler, as main joins it, with the dev project and PostgreSQL.
(ns puppetlabs.orchestrator.service-test
  (:require [cheshire.core :as json]
            [clojure.edn :as edn]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is testing]]
            [puppetlabs.orchestrator.job-type :as job-type]
            [puppetlabs.orchestrator.main :as main]
            [puppetlabs.orchestrator.utils :as utils]
            [ring.mock.request :as mock]))

;; Read when the namespace loads, from a path relative to the working directory.
(def settings (edn/read-string (slurp "dev/config.edn")))
(def db (:database settings))
;; The schema is applied when the namespace loads, so the tables exist before any test runs.
(jdbc/execute! db [(slurp (io/resource "schema.sql"))])

;; The three-argument form sends no body and the admin token. The five-argument form skips the
;; header when token is nil, which is how the 401 case is tested.
(defn- call
  ([config method path] (call config method path nil "admin-token"))
  ([config method path body token]
   ;; Calls the handler from main/app directly, with no jetty server, and parses every response
   ;; body as JSON.
   (let [response ((main/app config) (cond-> (mock/request method (str "/orchestrator/v1" path))
                                        body (mock/json-body body)
                                        token (mock/header "X-Authentication" token)))]
     [(:status response) (json/parse-string (:body response) true)])))

;; Polls f up to 101 times, 100 ms apart (about 10 s in all), and returns f's first truthy value or
;; nil.
(defn- wait-for [f]
  (loop [n 100] (or (f) (when (pos? n) (Thread/sleep 100) (recur (dec n))))))

(def project {:project_id "demo" :ref "main"})

(deftest parse-task-or-plan-name-test
  (is (= ["mod" "init"] (utils/parse-task-or-plan-name "mod")))
  (is (= ["mod" "a::b"] (utils/parse-task-or-plan-name "mod::a::b")))
  (is (= "mod" (utils/canonical-task-or-plan-name "mod" "init"))))

(deftest list-tasks-test
  (let [[status body] (call (main/service-config settings) :get "/projects/demo/tasks?ref=main")]
    (is (= 200 status))
    ;; The expected order is project-content's: the project's own tasks first, then each module in
    ;; sorted order.
    (is (= [["demo::hello" true] ["extra::secret" false] ["greet" true]]
           (map (juxt :name :permitted) (:items body))))
    ;; The id URL splits the canonical name into module and item, so demo::hello becomes
    ;; /tasks/demo/hello.
    (is (str/ends-with? (:id (first (:items body))) "/orchestrator/v1/projects/demo/tasks/demo/hello"))))

(deftest task-detail-test
  ;; A task canonically named "greet" is addressed as greet/init, the inverse of
  ;; canonical-task-or-plan-name.
  (let [[status body] (call (main/service-config settings) :get "/projects/demo/tasks/greet/init?ref=main")]
    (is (= 200 status))
    (is (= "greet" (:name body)))
    ;; init.sh is the only file that sits next to greet's init.json, and it is 25 bytes.
    (is (= [["init.sh" 25]] (map (juxt :filename :size_bytes) (:files body))))))

(deftest list-plans-test
  (let [[status body] (call (main/service-config settings) :get "/projects/demo/plans?ref=main")]
    (is (= 200 status))
    (is (= [["demo::deploy" true] ["greet" true] ["greet::hidden" false]]
           (map (juxt :name :permitted) (:items body))))))

(deftest plan-detail-test
  (let [[status body] (call (main/service-config settings) :get "/projects/demo/plans/demo/deploy?ref=main")]
    (is (= 200 status))
    (is (= "Sensitive[String]" (get-in body [:metadata :parameters :password :type])))
    (is (true? (:permitted body)))))

(deftest projects-api-errors-test
  (let [config (main/service-config settings)]
    ;; With no token the request stops at authentication with 401, before any routing.
    (is (= 401 (first (call config :get "/projects/demo/tasks?ref=main" nil nil))))
    ;; The test expects 400 when no ref is given, and 404 below for an unknown ref or unknown
    ;; content.
    (is (= 400 (first (call config :get "/projects/demo/tasks"))))
    (is (= 404 (first (call config :get "/projects/demo/tasks?ref=nope"))))
    (is (= 404 (first (call config :get "/projects/demo/plans?ref=nope"))))
    (is (= 404 (first (call config :get "/projects/demo/tasks/demo/nope?ref=main"))))
    (is (= 404 (first (call config :get "/projects/demo/plans/demo/nope?ref=main"))))
    (testing "a subject without the run permission sees nothing permitted"
      (is (every? false? (map :permitted (:items (second (call config :get "/projects/demo/tasks?ref=main" nil "viewer-token")))))))))

;; Merges body over a default request, so each test changes only the fields it needs.
(defn- run-task [config body token]
  (call config :post "/command/project_task"
        (merge {:project project :task "demo::hello" :params {:message "hi"} :scope {:nodes ["a"]}} body)
        token))

(deftest project-task-test
  ;; The query scope resolves through the inventory to the nodes checked below.
  (let [[status body] (run-task (main/service-config settings) {:scope {:query "role = \"web\""}} "admin-token")
        id (Integer/parseInt (get-in body [:job :name]))]
    ;; 202 only means the job was accepted; it runs in a tracked future, so the test polls for its
    ;; end state.
    (is (= 202 status))
    (is (wait-for #(= "finished" (:state (first (jdbc/query db ["SELECT state FROM jobs WHERE id = ?" id]))))))
    (is (= [["web1.example.com" "finished"] ["web2.example.com" "finished"]]
           (map (juxt :node :state) (jdbc/query db ["SELECT * FROM job_nodes WHERE job_id = ? ORDER BY node" id]))))
    ;; The result is stored as a JSON string, so the task's own JSON output shows up with escaped
    ;; quotes in the expected text.
    (is (str/includes? (:result (first (jdbc/query db ["SELECT result FROM job_nodes WHERE job_id = ?" id])))
                       "hello from demo: {\\\"message\\\":\\\"hi\\\"}"))))

(deftest project-task-errors-test
  (let [config (main/service-config settings)]
    ;; nodes and query together fail is-scope, so the request is rejected with 400.
    (is (= 400 (first (run-task config {:scope {:nodes ["a"] :query "x"}} "admin-token"))))
    ;; "-x" starts with "-", which valid-ref rejects.
    (is (= 400 (first (run-task config {:project {:project_id "demo" :ref "-x"}} "admin-token"))))
    (is (= 404 (first (run-task config {:task "demo::nope"} "admin-token"))))
    ;; With the admin token, this task is expected to be refused with 403.
    (is (= 403 (first (run-task config {:task "extra::secret"} "admin-token"))))
    ;; The viewer token is expected to be refused with 403 even for the default, permitted task.
    (is (= 403 (first (run-task config {} "viewer-token"))))))

(defn- run-plan [config body]
  (call config :post "/command/project_plan_run"
        ;; targets is a structured node_group parameter, resolved to nodes; password is the plan's
        ;; Sensitive parameter.
        (merge {:project project :plan_name "demo::deploy"
                :params {:targets {:node_group "b3c1d6e2-0000-4000-8000-000000000001"} :password "s3cret"}}
               body)
        "admin-token"))

(defn- plan-job [id] (first (jdbc/query db ["SELECT * FROM plan_jobs WHERE id = ?" id])))

(deftest project-plan-run-test
  (let [config (main/service-config settings)
        [status body] (run-plan config {})
        id (Integer/parseInt (:name body))
        job-type (get-in config [:plan-submitter :job-types :project_plan])]
    (is (= 202 status))
    (is (wait-for #(= "finished" (:state (plan-job id)))))
    (is (not (job-type/job-running? job-type id)))
    ;; The stored result shows the resolved targets and the Sensitive value redacted.
    (is (= {:plan "demo::deploy"
            :parameters {:targets ["web1.example.com" "db1.example.com"]
                         :password "Sensitive [value redacted]"}}
           (json/parse-string (:result (plan-job id)) true)))
    (testing "the sensitive value is stored only encrypted, and decrypts for the job"
      ;; "s3cret" must appear in no plan_jobs column and in no submitted_jobs input column.
      (is (not-any? #(str/includes? (str %) "s3cret")
                    (concat (vals (plan-job id)) (jdbc/query db ["SELECT input FROM submitted_jobs"]))))
      ;; Decrypting with the configured key returns the sensitive parameter under :parameters.
      (is (= {:parameters {:password "s3cret"}}
             (:sensitive_input (job-type/sensitive-input-parameters
                                db (:id (first (jdbc/query db ["SELECT id FROM submitted_jobs WHERE job_id = ?" id])))
                                (:encryption-key settings))))))))

(deftest project-plan-run-errors-test
  (let [config (main/service-config settings)]
    (is (= 403 (first (run-plan config {:plan_name "greet::hidden" :params {}}))))
    (is (= 404 (first (run-plan config {:plan_name "demo::nope"}))))
    ;; A structured parameter naming both query and node_group fails validate-structured-params,
    ;; which gives 400.
    (is (= 400 (first (run-plan config {:params {:targets {:query "a" :node_group "b"}}}))))
    ;; The test expects a timeout of 0 to be rejected with 400.
    (is (= 400 (first (run-plan config {:timeout 0}))))
    (testing "past its timeout the plan job fails"
      ;; The plan runner's 5000 ms delay outlasts the 1 s timeout, so plan-job-execution marks the
      ;; job failed with a plan-timeout error.
      (let [slow (main/service-config (assoc settings :plan-runner {:delay-ms 5000}))
            id (Integer/parseInt (:name (second (run-plan slow {:timeout 1}))))]
        (is (wait-for #(= "failed" (:state (plan-job id)))))
        (is (str/includes? (:result (plan-job id)) "plan-timeout"))))))
