/*
 * Decodes the same kinds of codes with fixed patterns and explicit branches, without a record
 * table. getBarcodeType picks the type, and extractBarcode reduces a code to its cache key.
 * extractBarcodeArticle looks that key up through the caller's cache and copies in the type,
 * weight or price read from the code; sale tags recurse into the code they wrap.
 */
package org.rennodor.scanshop.networking.barcode

import form.ncore.runtime.logDebug
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle

class TBarcodeParserOriginal : TIBarcodeParser {
    /**
     * Each pattern is anchored at both ends: price tag, weighted and employee codes are 13 digits,
     * and a sale tag is 24.
     */
    private val priceTagRegex = Regex("^21[0-9]{11}\$")
    private val weightedItemRegex = Regex("^(27|28|29)[0-9]{11}\$")
    private val saleTagRegex = Regex("^971[0-9]{21}\$")
    private val employeeCodeRegex = Regex("^2288859[0-9]{6}\$")

    // The EAN sits at positions 3-15 of a sale tag code
    private fun extractEanFromGs(barcode: String) = barcode.substring(
        3,
        16
    ).trimStart(
        '0'
    )

    override fun extractBarcode(barcode: String): String {
        val trimmedBarcode = barcode.trimStart('0')
        return when (getBarcodeType(trimmedBarcode)) {
            ArticleType.SHELF_CODE, ArticleType.BASIC, ArticleType.EMPLOYEE_CODE -> trimmedBarcode
            // The variable part of the code is zeroed to get the base article code
            ArticleType.PRICE_TAG, ArticleType.WEIGHTED -> trimmedBarcode.replaceRange(
                6,
                13,
                "0000000"
            )
            // The wrapped code is reduced again, so a sale tag around a weighted code yields that
            // code's zeroed base.
            ArticleType.SALE_TAG -> extractBarcode(trimmedBarcode.substring(3, 16))
        }
    }

    override fun extractBarcodeArticle(
        barcode: String,
        extractFirst: Boolean,
        cached: (String) -> TArticle?
    ): TArticle? {
        if (extractFirst) {
            return extractBarcodeArticle(extractBarcode(barcode), false, cached)
        }
        // This path does not strip leading zeros, and every pattern starts with 2 or 9, so a
        // zero-padded code is treated as BASIC.
        val type = getBarcodeType(barcode)
        return when (type) {
            ArticleType.SHELF_CODE -> TArticle(barcode)
            ArticleType.BASIC -> cached(barcode)
            // A missing employee code returns null from the whole method.
            ArticleType.EMPLOYEE_CODE -> (cached(barcode) ?: return null).copy(articleType = type, weight = -1)
            ArticleType.WEIGHTED -> {
                // "2800123004502" gives weight 450 and is looked up under "2800120000000".
                val weight = barcode.substring(
                    7,
                    12
                ).toInt()
                val item = cached(extractBarcode(barcode))
                item?.copy(articleKey = barcode, articleType = type, weight = weight)
            }
            // Digits at positions 7-11 hold the price tag value
            ArticleType.PRICE_TAG -> {
                // These digits are not divided by 100, unlike in the local parser: "2112345012009"
                // gives 1200.0.
                val priceTagPrice = barcode.substring(
                    7,
                    12
                ).toDouble()
                logDebug(
                    "PriceTag: $barcode $priceTagPrice"
                )
                val item = cached(extractBarcode(barcode))
                item?.copy(
                    articleKey = barcode,
                    discountedPrice = priceTagPrice,
                    articleType = type,
                    scannedBarcodeType = ArticleType.PRICE_TAG
                )
            }
            ArticleType.SALE_TAG -> {
                // Only the last character of the code becomes the sale price.
                val salePrice = barcode.substring(
                    17
                ).takeLast(
                    1
                ).toDouble()
                val actualBarcode = extractEanFromGs(
                    barcode
                )
                // With extractFirst false the wrapped code is classified on its own, so a wrapped
                // weighted code keeps its weight unless that weight is not positive.
                val item = extractBarcodeArticle(actualBarcode, false, cached)
                item?.copy(
                    articleKey = barcode,
                    discountedPrice = salePrice,
                    articleType = type,
                    weight = if (item.weight > 0) item.weight else -1,
                    scannedBarcodeType = ArticleType.SALE_TAG
                )
            }
        }
    }

    override fun getBarcodeType(barcode: String): ArticleType {
        // The prefixes 21, 27-29, 971 and 2288859 do not overlap, so at most one pattern matches;
        // anything else, including an empty string, is BASIC.
        return when (true) {
            barcode.contains(priceTagRegex) -> ArticleType.PRICE_TAG
            barcode.contains(weightedItemRegex) -> ArticleType.WEIGHTED
            barcode.contains(saleTagRegex) -> ArticleType.SALE_TAG
            barcode.contains(employeeCodeRegex) -> ArticleType.EMPLOYEE_CODE
            else -> ArticleType.BASIC
        }
    }
}
