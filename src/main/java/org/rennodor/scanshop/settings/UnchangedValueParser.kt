/*
 * Identity parser that returns its input string unchanged.
 */
package org.rennodor.scanshop.settings

internal object UnchangedValueParser : (String) -> String {
    override operator fun invoke(value: String): String {
        return value
    }
}
