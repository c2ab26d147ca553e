package org.rennodor.scanshop.settings

internal object RejectingInputValidator : (String) -> Boolean {
    override operator fun invoke(it: String): Boolean {
        return false
    }
}
