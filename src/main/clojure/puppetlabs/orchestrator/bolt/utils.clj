;; Resolves scopes and structured plan parameters to node names through the inventory.
(ns puppetlabs.orchestrator.bolt.utils
  (:require [puppetlabs.inventory :as inventory]))

(defn scope->nodes
  [{:keys [inventory]} {:keys [nodes query node_group]} _token _user]
  (cond nodes (vec nodes)
        query (inventory/query inventory query)
        node_group (inventory/node-group inventory node_group)))

;; A {:query} or {:node_group} map becomes its nodes; any other value stays as it is.
(defn resolve-parameter-value
  [config user token value]
  (if (and (map? value) (some value [:query :node_group]))
    (scope->nodes config value token user)
    value))
