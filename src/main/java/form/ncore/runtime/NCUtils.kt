/*
 * Logging helpers that take a message, an optional tag and, for errors, a throwable. Callers such
 * as unzip can log freely, but every body discards its arguments.
 */
package form.ncore.runtime

// Logging is disabled: these functions intentionally do nothing.

fun logError(msg: String, throwable: Throwable? = null, tag: String = "") {
}

fun logInfo(msg: String, tag: String = "") {
}

fun logDebug(msg: String, tag: String = "") {
}

fun log(msg: String, tag: String = "") {
}

fun logMessage(msg: String?, tag: String = "") {
}

fun logVerbose(msg: String?, tag: String = "") {
}

fun logWarning(msg: String, tag: String = "") {
}

fun logException(msg: String, throwable: Throwable, tag: String = "") {
}
