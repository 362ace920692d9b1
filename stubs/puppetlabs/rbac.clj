;; Stand-in for the RBAC sign-in service: users come from an EDN file mapping each token to
;; {:login :id :permissions}.
(ns puppetlabs.rbac)

(defn token->subject
  "The subject that holds token, or nil."
  [users token]
  (some-> (get users token) (select-keys [:login :id])))

(defn is-permitted?
  "Whether the subject holds the permission."
  [users subject permission]
  (boolean (some #(and (= (:id subject) (:id %)) (some #{permission} (:permissions %)))
                 (vals users))))
