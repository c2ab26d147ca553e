package org.rennodor.scanshop

/**
 * Derives member card numbers from a mobile phone number and extracts
 * the account number from such cards.
 */
class MemberCardPhone(val phoneNumber: String) {
    private var enabled = false
    private val prefix = "MMBR_"
    fun isEnabled() = enabled

    val keyPrefix get() = prefix

    /**
     * Builds the card number for the given phone number; blank input is returned unchanged.
     */
    fun toCardNumber(phone: String): String {

        if (!phone.isBlank()) {
            // E.g. phoneNumber "60", phone "0123456789": rawLast "123456789", district
            // "0060123456789", card body "634000601234567890" before luhnCheck.
            val rawLast = phone.takeLast(11).trimStart('0')
            val district = (phoneNumber + rawLast).padStart(13, '0')
            return ("6340" + district + "0").luhnCheck() // check digit
        } else {
            return phone
        }
    }

    fun extractAccountNumber(card: String): String {
        if (card.length != 18)
            return ""
        // E.g. "0060123456789" trims to "60123456789", drops two characters and pads to
        // "0123456789".
        val district = card.substring(4, 17).trimStart('0')
        return district.substring(2).padStart(10, '0')
    }

    fun maskCard(card: String): String {
        return "XXX" + extractAccountNumber(card).takeLast(4) + " (" + card.takeLast(1) + ")"
    }
}
