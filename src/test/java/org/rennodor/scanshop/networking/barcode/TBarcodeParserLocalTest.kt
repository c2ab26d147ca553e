/*
 * Checks how TBarcodeParserLocal classifies scanned codes, reduces them to base codes, and builds
 * articles from a cache of known base codes. Leading zeros are dropped, and price tags keep their
 * first seven digits with the rest zeroed. Sale tags yield the 13-digit code embedded after "971".
 * extractBarcodeArticle looks up the base code through the supplied lookup function and returns
 * null when that lookup has nothing.
 */
package org.rennodor.scanshop.networking.barcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle

/** The barcodes with data in them: price tags (21…) and sale tags (971…), as the configured parser reads them. */
@RunWith(RobolectricTestRunner::class)
class TBarcodeParserLocalTest {
    /**
     * A single parser instance serves every test. The tests only read from it.
     */
    private val parser = TBarcodeParserLocal()
    private val fish = TArticle("2100010000000", articlePrice = 14.90, articleType = ArticleType.PRICE_TAG)
    private val milo = TArticle("9555012345676", articlePrice = 21.90, articleType = ArticleType.BASIC)
    /**
     * A bound map get used as the lookup function: it returns the cached article for a known
     * articleKey and null for any other key.
     */
    private val cache = mapOf(fish.articleKey to fish, milo.articleKey to milo)::get

    @Test
    fun typesAndBaseCodes() {
        // A 13-digit code starting with 21 is a price tag.
        assertEquals(ArticleType.PRICE_TAG, parser.getBarcodeType("2100010015905"))
        // Leading zeros are stripped first, so this 15-digit code is read the same way as the one
        // above.
        assertEquals(ArticleType.PRICE_TAG, parser.getBarcodeType("002100010015905"))
        // Sale tags are "971", then a 13-digit EAN, then ten further digits.
        assertEquals(ArticleType.SALE_TAG, parser.getBarcodeType("971" + "9555012345676" + "0000000005"))
        assertEquals(ArticleType.BASIC, parser.getBarcodeType("9555012345676"))
        // The same 21 prefix on an 11-digit code is BASIC, so length matters as well as prefix.
        assertEquals(ArticleType.BASIC, parser.getBarcodeType("21000100159"))

        // The price tag keeps "2100010" and its remaining six digits become zeros, giving the
        // 13-digit base "2100010000000".
        assertEquals("2100010000000", parser.extractBarcode("2100010015905"))
        assertEquals("9555012345676", parser.extractBarcode("009555012345676"))
        assertEquals("9555012345676", parser.extractBarcode("971" + "9555012345676" + "0000000005"))
        // A price tag embedded in a sale tag is itself reduced to its price-tag base.
        assertEquals("2100010000000", parser.extractBarcode("971" + "2100010015905" + "0000000005"))
    }

    @Test
    fun priceTagArticlesCarryTheTagPrice() {
        // The false flag is passed in both this price-tag case and the sale-tag cases below.
        val tagged = parser.extractBarcodeArticle("2100010015905", false, cache)!!
        // The article keeps the full scanned code as its key, not the base code it was found
        // under.
        assertEquals("2100010015905", tagged.articleKey)
        assertEquals(ArticleType.PRICE_TAG, tagged.scannedBarcodeType)
        // The tag digits "01590" come back as 1590.0, not divided by 100.
        assertEquals(1590.0, tagged.discountedPrice, 0.001)
        assertEquals(0, tagged.weight)
        // The article price comes from the cached base article (14.90), not from the tag.
        assertEquals(14.90, tagged.articlePrice, 0.001)
        // a tag of twice the price is a pack of two
        assertEquals(-1002, parser.extractBarcodeArticle("2100010029800", false, cache)!!.weight)
        // Base "2100020000000" is not in the cache, so no article is built.
        assertNull(parser.extractBarcodeArticle("2100020015905", false, cache))
        // the scanned code is looked up under its base code first
        assertEquals(milo, parser.extractBarcodeArticle("009555012345676", true, cache))
    }

    @Test
    fun saleTagArticlesWrapTheirEan() {
        // The whole sale code, not the embedded EAN, becomes the article's key.
        val sale = parser.extractBarcodeArticle("971" + "9555012345676" + "0000000005", false, cache)!!
        assertEquals("971" + "9555012345676" + "0000000005", sale.articleKey)
        assertEquals(ArticleType.SALE_TAG, sale.articleType)
        assertEquals(ArticleType.SALE_TAG, sale.scannedBarcodeType)
        // Sale-tag articles carry weight -1.
        assertEquals(-1, sale.weight)
        // The embedded EAN is missing from the cache, so the result is null.
        assertNull(parser.extractBarcodeArticle("971" + "9550000000000" + "0000000005", false, cache))
    }
}
