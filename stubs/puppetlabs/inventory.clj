;; Stand-in for PuppetDB and the node classifier: an EDN file of {:nodes {name facts}
;; :node-groups {id [names]}}.
(ns puppetlabs.inventory)

(defn query
  "The nodes whose facts match every name = \"value\" in the query."
  [{:keys [nodes]} query-string]
  (let [wanted (for [[_ k v] (re-seq #"(\w+)\s*=\s*\"([^\"]*)\"" query-string)] [(keyword k) v])]
    (vec (sort (for [[node facts] nodes
                     :when (every? (fn [[k v]] (= v (str (get facts k)))) wanted)]
                 node)))))

(defn node-group
  "The nodes of the group."
  [{:keys [node-groups]} group-id]
  (vec (get node-groups group-id)))
