;; Stand-in for the maker's i18n library: messages are formatted, not translated.
(ns puppetlabs.i18n.core
  (:import (java.text MessageFormat)))

(defn tru
  "Formats msg with its {0}-style arguments."
  [msg & args]
  (MessageFormat/format msg (to-array args)))
