/*
 * Resolves scanned codes through an ordered table of pattern records that a subclass supplies.
 * Each public call strips leading zeros and takes the first record whose pattern occurs in the
 * code, or the catch-all default, then hands the code to that record. extract gives the base code
 * used as a cache key. The two-argument extract matches again and builds the article from the
 * capture groups and the caller's cache lookup.
 */
package org.rennodor.scanshop.networking.barcode

import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle

fun <T> identity(value: T): T = value
/**
 * Returns a function so that a fixed splice can serve as an extract callback: replace(6, 13,
 * "0000000") turns "2112345012009" into "2112340000000".
 */
fun replace(
    start: Int,
    end: Int,
    replacement: String
): ((String) -> String) = {
    it.replaceRange(startIndex = start, endIndex = end, replacement = replacement)
}

abstract class TBarcodeParserBase : TIBarcodeParser {
    abstract class TBarcodeRecordBase(val regexp: Regex, val type: ArticleType) {
        abstract fun extract(barcode: String): String
        fun extract(barcode: String, cached: ((String) -> TArticle?)): TArticle? {
            // groupValues holds the whole match at index 0 and the capture groups from index 1 on;
            // a code that this pattern does not find gives null.
            val barcodeMatch = regexp.find(barcode)
            if (barcodeMatch != null) {
                return extractArticle(barcode, barcodeMatch.groupValues, cached)
            }
            return null
        }

        abstract fun extractArticle(
            barcode: String,
            match: List<String>,
            cached: ((String) -> TArticle?)
        ): TArticle?
    }

    class TBarcodeRecord(
        regexp: Regex,
        type: ArticleType,
        val extractCallback: (String) -> String,
        val extractArticleCallback: (
            String,
            List<String>,
            (String) -> TArticle?
        ) -> TArticle?
    ) : TBarcodeRecordBase(regexp, type) {
        override fun extract(barcode: String): String {
            return extractCallback(barcode)
        }

        override fun extractArticle(
            barcode: String,
            match: List<String>,
            cached: ((String) -> TArticle?)
        ): TArticle? {
            return extractArticleCallback(barcode, match, cached)
        }
    }

    override fun extractBarcode(barcode: String): String {
        val trimmedBarcode = barcode.trimStart('0')
        val barcodeRecord = getBarcodeRecord(trimmedBarcode)
        return barcodeRecord.extract(trimmedBarcode)
    }

    override fun extractBarcodeArticle(
        barcode: String,
        extractFirst: Boolean,
        cached: (String) -> TArticle?
    ): TArticle? {
        if (extractFirst) {
            // Reduces the code to its base code first, then recurses once with extractFirst false,
            // so the record chosen for the reduced code builds the article.
            return extractBarcodeArticle(extractBarcode(barcode), false, cached)
        }
        val trimmedBarcode = barcode.trimStart('0')
        val barcodeRecord = getBarcodeRecord(trimmedBarcode)
        return barcodeRecord.extract(trimmedBarcode, cached)
    }

    protected abstract val barcodes: Array<TBarcodeRecordBase>

    // Falls back to the catch-all record when no specific pattern matches
    protected fun getBarcodeRecord(barcode: String): TBarcodeRecordBase {
        val trimmedBarcode = barcode.trimStart('0')
        for (barcodeRecord in barcodes) {
            if (trimmedBarcode.contains(barcodeRecord.regexp)) {
                return barcodeRecord
            }
        }
        return default
    }

    override fun getBarcodeType(barcode: String): ArticleType {
        return getBarcodeRecord(barcode).type
    }

    companion object {
        /**
         * Matches any string, returns the code unchanged as its base code, and looks the code up
         * in the cache directly.
         */
        protected val default: TBarcodeRecord =
            TBarcodeRecord(Regex(".*"), ArticleType.BASIC, ::identity) { b, _, fn -> fn(b) }
    }
}
