package org.rennodor.scanshop

/**
 * This replaces the last character with a Luhn check digit. That last character is still summed
 * undoubled, so it should be '0' on input, and every character must be a digit. Example:
 * "79927398710" sums to 39 + 28 = 67, giving check digit 3 and "79927398713". An empty string
 * returns "0".
 */
fun String.luhnCheck(): String {
    val reservedDigit = 0
    // need to start checksum point from right, adding digits which are in an even position
    val evenDigits = (length - 1 downTo reservedDigit step 2).sumBy { (this[it] - '0') }
    //now need to add odd digits to incomplete triangle sum of double odd digits
    val oddDigitTriangleSum = (length - 2 downTo reservedDigit step 2).sumBy {
        val v = (this[it] - '0') * 2
        // Doubling a digit gives at most 18. Subtracting 9 equals adding the two digits of the
        // product, e.g. 16 becomes 7.
        if(v > 9) {
            v - 9
        } else {
            v
        }
    }
    val sum = evenDigits+oddDigitTriangleSum
    val checkSum = sum.mod(10)
    // A sum that is already a multiple of 10 gives 0, not 10.
    val checksumDigit = (10 - checkSum).takeUnless { checkSum == 0 } ?: 0

    return dropLast(1) + checksumDigit
}

/**
 * App specific configuration, implemented by [TStaticConfiguration].
 */
interface StaticConfiguration {
    /** a data-binding layout and the binding type it inflates to */
    class DatabindingLayoutConfig<T : androidx.databinding.ViewDataBinding>(val layoutId: Int)

    val countryCode: String
    val serverConfiguration: NCIServerConfiguration
    val autoFocusEnabled: Boolean
    val timeoutMillis: Int
    val posMessages: HashMap<Int, Int>
    val maxAgeDays: Int

    fun createShoppingListItemLayout(): DatabindingLayoutConfig<org.rennodor.scanshop.databinding.ShoppingListItemBinding>
    fun createListItemLayout(): DatabindingLayoutConfig<org.rennodor.scanshop.databinding.ShoppingListItemBinding>
    fun createCameraUI(): org.rennodor.scanshop.camera.CameraUI
    fun createPricingCalculator(settings: org.rennodor.scanshop.settings.TSettingsClient, currency: String, branchId: String, autoReloadPrice: Boolean = false): org.rennodor.scanshop.pricing.TIPricingCalculator
    fun createBarcodeParser(): org.rennodor.scanshop.networking.barcode.TIBarcodeParser
    fun getEulaResId(region: form.ncore.runtime.NCStoreRegion): Int
    fun getPosMessageResId(code: Int?): Int
    fun findPosMessageResId(code: Int?): Int?
    fun getRescanIconResId(reason: org.rennodor.scanshop.checkout.RescanReason): Int
    fun createRescanUI(): org.rennodor.scanshop.checkout.RescanUI
    val memberCardPhone: MemberCardPhone
    fun getRetentionDays(): Int
}
