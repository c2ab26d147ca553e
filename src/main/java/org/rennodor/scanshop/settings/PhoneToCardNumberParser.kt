package org.rennodor.scanshop.settings

import org.rennodor.scanshop.TStaticConfiguration

internal object PhoneToCardNumberParser : (String) -> String {
    override operator fun invoke(it: String): String {
        return TStaticConfiguration.memberCardPhone.toCardNumber(it)
    }
}
