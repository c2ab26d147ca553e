package org.rennodor.scanshop

internal object LetterCodeServerConfigurationToShortTransferCodeClosure : (String) -> String {
    override fun invoke(url: String): String = url;
}
