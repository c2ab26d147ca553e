/*
 * Validator that refuses every input by returning false for any string.
 */
package org.rennodor.scanshop.settings

internal object RejectingInputValidator : (String) -> Boolean {
    override operator fun invoke(input: String): Boolean {
        return false
    }
}
