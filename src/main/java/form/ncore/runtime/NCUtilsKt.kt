@file:JvmName("NCUtilsKt")

package form.ncore.runtime

// Logging is disabled: these functions intentionally do nothing.

fun logError(msg: String, throwable: Throwable, tag: String = "") {
}

fun logInfo(msg: String, tag: String) {
}

fun logDebug(msg: String, tag: String = "") {
}
