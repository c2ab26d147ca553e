/*
 * Converts phone input into a card number through the configured memberCardPhone conversion.
 */
package org.rennodor.scanshop.settings

import org.rennodor.scanshop.TStaticConfiguration

internal object PhoneToCardNumberParser : (String) -> String {
    override operator fun invoke(phone: String): String {
        return TStaticConfiguration.memberCardPhone.toCardNumber(phone)
    }
}
