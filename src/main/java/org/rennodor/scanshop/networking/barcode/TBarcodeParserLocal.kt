/*
 * Supplies two records to the base parser: a 13-digit price tag starting with 21, and a 26-digit
 * sale tag starting with 971 that wraps a 13-digit code. The sale-tag record holds the parser and
 * sends the wrapped code back through it, so the same table classifies and decodes that code.
 */
package org.rennodor.scanshop.networking.barcode

import form.ncore.runtime.logDebug
import kotlin.math.floor
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle

class TBarcodeParserLocal : TBarcodeParserBase() {

    private class TBarcodeRecordPriceTag :
        TBarcodeRecordBase(Regex("^21([0-9]{4})[0-9]([0-9]{5})[0-9]\$"), ArticleType.PRICE_TAG) {
        /**
         * Keeps the first six characters and zeroes the other seven, so every tag for one item
         * shares a cache key.
         */
        override fun extract(barcode: String): String =
            replace(
                6,
                13,
                "0000000"
            )(barcode)

        override fun extractArticle(
            barcode: String,
            match: List<String>,
            cached: (String) -> TArticle?
        ): TArticle? {
            val baseCode = extract(
                barcode
            )
            // match[2] is the digits at indices 7-11 read as hundredths: "2112345012009" gives
            // 12.0, which is stored below as 1200.0.
            val priceTagPrice = match[2].toDouble() / 100.0
            val article = cached(baseCode)
            // With an article price of 4.0, a tag price of 12.0 gives a ratio of 3 with no
            // remainder, so weight is -1003; in any other case the cached weight is kept.
            return if (article != null) {
                // A tag price that is a whole multiple of the article price is stored as a weight below -1000
                val weight =
                    if (priceTagPrice / article.articlePrice > 1.0 && priceTagPrice % article.articlePrice == 0.0) -1000 - floor(
                        priceTagPrice / article.articlePrice
                    ).toInt() else article.weight
                (article).realCopy(
                    barcode,
                    articleType = type,
                    scannedBarcodeType = ArticleType.PRICE_TAG,
                    weight = weight,
                    discountedPrice = priceTagPrice * 100,

                    )
            } else {
                logDebug(
                    "Item  $barcode not found at the cache"
                )
                null
            }
        }
    }

    private class TBarcodeRecordSaleTag(val parser: TIBarcodeParser) :
        TBarcodeRecordBase(Regex("^971[0-9]{23}$"), ArticleType.SALE_TAG) {
        override fun extract(barcode: String): String =
            parser.extractBarcode(
                barcode.substring(
                    3,
                    16
                )
            )

        override fun extractArticle(
            barcode: String,
            match: List<String>,
            cached: (String) -> TArticle?
        ): TArticle? {
            // Only the last character of the code becomes the sale price.
            val salePrice = barcode.substring(
                17
            ).takeLast(
                1
            ).toDouble()
            val actualBarcode = barcode.substring(
                3,
                16
            ).trimStart(
                '0'
            )
            // Passes extractFirst false, so the wrapped code is classified on its own; a
            // non-positive weight on the resolved article becomes -1 in the copy.
            val item = parser.extractBarcodeArticle(
                actualBarcode,
                false,
                cached
            )
            return (item)?.realCopy(
                barcode,
                articleType = type,
                discountedPrice = salePrice,
                scannedBarcodeType = ArticleType.SALE_TAG,
                weight = if (item.weight > 0) item.weight else -1
            )
        }
    }

    /**
     * The getter builds new records on each read, and getBarcodeRecord reads it on every lookup,
     * trying the price tag before the sale tag.
     */
    override val barcodes: Array<TBarcodeParserBase.TBarcodeRecordBase>

        get() = arrayOf(
            TBarcodeRecordPriceTag(),
            TBarcodeRecordSaleTag(
                this
            )
        )
}
