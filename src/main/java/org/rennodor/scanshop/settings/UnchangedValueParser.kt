package org.rennodor.scanshop.settings

internal object UnchangedValueParser : (String) -> String {
    override operator fun invoke(it: String): String {
        return it
    }
}
