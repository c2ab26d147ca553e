/*
 * Reasons a shopping session can be cancelled. Each constant overrides toString to give a
 * CamelCase label, so USER_CANCEL prints as "UserCancel" instead of its declared name.
 */
package org.rennodor.scanshop.shopping

enum class CancelSessionReason {
    RETURN_TO_CRADLE {
        override fun toString(): String {
            return "ReturnToCradle"
        }
    },
    USER_CANCEL {
        override fun toString(): String {
            return "UserCancel"
        }
    },
    RESTORE_CANCEL {
        override fun toString(): String {
            return "RestoreCancel"
        }
    },
    INACTIVITY {
        override fun toString(): String {
            return "Inactivity"
        }
    },
    UNKNOWN {
        override fun toString(): String {
            return "Unknown"
        }
    }
}
