/*
 * Formats numbers for display by rounding to a region's decimal digit count, adding a currency
 * suffix with defaultRegion as fallback, and formatting prices to two decimals.
 */
package org.rennodor.scanshop.util

import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.defaultRegion
import kotlin.math.pow

fun withPlusSign(s: String): String {
    // Any '-' suppresses the sign, so "3" gives "+3" and "-3" stays unchanged.
    return if (s.contains('-')) s else "+" + s
}

fun formatWithCurrency(value: Double, currency: String, region: NCStoreRegion?): String {
    val effectiveRegion = region ?: defaultRegion
    return formatForRegion(value, effectiveRegion) + " $currency"
}

fun roundToRegion(d: Double, region: NCStoreRegion): Double {
    val decimalPlaces = region.numberOfDecimalDigits
    val scaleFactor = 10.0.pow(decimalPlaces)
    // With 2 digits, 3.14159 scales to 314.159, rounds to 314 and divides back to 3.14.
    return Math.round(d * scaleFactor) / scaleFactor
}

fun formatForRegion(number: Double, region: NCStoreRegion): String {
    val decimalDigits = region.numberOfDecimalDigits
    return "%.${decimalDigits}f".format(roundToRegion(number, region))
}

fun formatPrice(number: Double): String {
    return "%.2f".format(Math.round(number * 100.0) / 100.0)
}
