;; Validators and option specs shared by the commands. A validator returns nil for a valid value
;; (or nil), else a message.
(ns puppetlabs.orchestrator.command.utils
  (:require [clojure.string :as str]
            [puppetlabs.i18n.core :as i18n]
            [puppetlabs.validators :as v]
            [schema.core :as sc]
            [slingshot.slingshot :refer [throw+]]))

;; Builds a validator in which nil always passes, so whether a value is required is left to
;; v/required or v/not-optional. Any other value that fails pred yields msg.
(defn- validator [pred msg]
  (fn [value] (when (and (some? value) (not (pred value))) msg)))

;; Accepts a string whose first character is neither whitespace nor "-", with no whitespace after
;; it and no "..". For example "main" passes, while "-x" and "a..b" fail.
(def valid-ref
  (validator #(and (string? %) (re-matches #"[^\s-]\S*" %) (not (str/includes? % "..")))
             "must be a git ref"))

;; "mod" or "mod::name::...", lowercase, as tasks and plans are named
(def ^:private content-name-regex #"[a-z][a-z0-9_]*(::[a-z][a-z0-9_]*)*")

(def valid-task-name
  (validator #(re-matches content-name-regex %) "must be a task name"))

(def valid-plan-name
  (validator #(re-matches content-name-regex %) "must be a plan name"))

;; Exactly one of the three keys may be present: {:nodes ["a"] :query "x"} selects two keys and
;; fails.
(def is-scope
  (validator #(and (map? %)
                   (= 1 (count (select-keys % [:nodes :query :node_group])))
                   ;; Defaults to [] so that a scope without :nodes passes this check.
                   (every? string? (:nodes % []))
                   ;; keep drops absent keys, so only a query or node_group that is present must be
                   ;; a string.
                   (every? string? (keep % [:query :node_group])))
             "must hold exactly one of nodes, query or node_group"))

;; Each element must be a map with non-empty string :hostnames; an empty collection passes, since
;; every? holds on no elements.
(def is-targets
  (validator #(and (coll? %) (every? (fn [target] (and (map? target)
                                                      (seq (:hostnames target))
                                                      (every? string? (:hostnames target))))
                                    %))
             "must be target maps with hostnames"))

;; Returns a fresh spec on each call. The ref is checked with valid-ref, so refs follow the same
;; rules everywhere, and project_id must be a string.
(defn project-command-option
  []
  {:validators [v/not-optional
                (validator #(and (map? %) (string? (:project_id %)) (some? (:ref %))
                                 (nil? (valid-ref (:ref %))))
                           "must hold a project_id and a ref")]
   :type sc/Any
   :description "The project (project_id and ref) that holds the content"
   :required true})

;; A map value that names :query or :node_group must hold exactly one of them, a string.
(defn validate-structured-params
  [params]
  ;; Only maps that name :query or :node_group are checked; any other value passes, as
  ;; resolve-parameter-value would leave it unchanged.
  (doseq [[k value] params
          :when (and (map? value) (some value [:query :node_group]))
          :let [keys (select-keys value [:query :node_group])]]
    ;; Both counts must be 1: the map has exactly one key, and that key is one of the two. {:query
    ;; "a" :node_group "b"} counts 2 and throws, which main maps to 400.
    (when-not (and (= 1 (count value) (count keys)) (string? (first (vals keys))))
      (throw+ {:kind :puppetlabs.orchestrator/validation-error
               :msg (i18n/tru "Parameter {0} must hold exactly one of query or node_group, a string"
                              (name k))
               :details {:parameter k}}))))

;; Expands to a def of a plain map. Its :name is the symbol's name, e.g. "project_task", and
;; command/handler reads :params and :execute from it.
(defmacro defcommand
  "Defines a command map named by sym."
  [sym & {:keys [description params execute]}]
  `(def ~sym {:name ~(name sym) :description ~description :params ~params :execute ~execute}))
