/*
 * Works through the totals and per-line display values of PricingCalculatorLocal with worked
 * prices. calculateTotal returns the sum and also writes each TItemViewModel's observable fields,
 * which total hands back for inspection. The member card in TSettingsClient is cleared before
 * every test, and some tests set one partway through. Savers that share an id but have different
 * bucketId values pair a condition with a reward across articles or departments.
 */
package org.rennodor.scanshop.pricing

import form.ncore.runtime.findByBranchId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TSaver
import org.rennodor.scanshop.settings.TSettingsClient

/** The prices the shopping list shows, as PricingCalculatorLocal works them out for branch 1001 (RM, 2 decimals). */
@RunWith(RobolectricTestRunner::class)
class PricingCalculatorLocalTest {
    private val calculator get() = PricingCalculatorLocal(TSettingsClient, "RM", "1001", false)

    /**
     * secondName is set to the key, and departmentId defaults to 0.
     */
    private fun article(key: String, price: Double, vararg savers: TSaver, department: Int = 0) =
        TArticle(key, articlePrice = price, departmentId = department, secondName = key, savers = arrayListOf(*savers))

    /**
     * Returns the item list alongside the sum, because the per-line prices and strings are only
     * readable from the view models afterwards.
     */
    private fun total(vararg items: Pair<TArticle, Int>, employee: Boolean = false): Pair<Double, List<TItemViewModel>> {
        val list = ArrayList(items.map { TItemViewModel(it.first, it.second) })
        return calculator.calculateTotal(list, employee) to list
    }

    /**
     * Stored for branch 1001's region. Tests expect member savers to apply only while a card like
     * this is stored.
     */
    private fun addMemberCard() = TSettingsClient.setClubcard(findByBranchId("1001"), "631234567890123456")

    /**
     * Clearing the card before each test keeps member prices from leaking in from an earlier test.
     */
    @Before
    fun noMemberCard() = TSettingsClient.setClubcard(findByBranchId("1001"), "")

    @Test
    fun weightsPriceTagsDepositsCouponsAndRounding() {
        val fish = TArticle("2100010000000", articlePrice = 14.90, articleType = ArticleType.PRICE_TAG)
        // TItemStorage resolves the scanned tag through its base code, as the parser does, and
        // yields an article priced by its tag.
        val tagged = TItemStorage(hashMapOf(fish.articleKey to fish)).get("2100010015905")!!
        val bananas = TArticle("bananas", articlePrice = 9.99, weight = 335, articleType = ArticleType.WEIGHTED)
        val water = TArticle("water", articlePrice = 1.80, depositArticle = TArticle("deposit", articlePrice = 0.30, secondName = "Bottle"))
        val (sum, items) = total(tagged to 1, bananas to 1, water to 2, article("coupon", 0.01) to 1)
        // Tag 15.90. Bananas 9.99 × 0.335 kg = 3.34665, rounded to 3.35. Water 2 × 1.80 plus 2 ×
        // 0.30 deposit = 4.20. The 0.01 coupon line becomes 0.0.
        assertEquals(listOf(15.90, 3.35, 4.20, 0.0), items.map { it.finalPrice.get() })
        assertEquals(listOf("15.90 RM", "3.35 RM", "4.20 RM", "0.00 RM"), items.map { it.totalPriceString.get() })
        assertEquals("0.60 RM", items[2].depositPriceString.get())
        // The deposit text is an em dash, the quantity and the deposit article's secondName.
        assertEquals("\u2014 2 Bottle", items[2].depositText.get())
        assertEquals(0.0, items[2].discount.get(), 0.001)
        // 15.90 + 3.35 + 4.20 + 0.00 = 23.45.
        assertEquals(23.45, sum, 0.001)
    }

    @Test
    fun percentageSaversAndMemberCardSavers() {
        // Two percentage savers, reward type 2. The second is marked clubCard.
        val oil = article("oil", 29.90, TSaver(502, description = "10% off", reward = 10.0, rewardType = 2),
            TSaver(503, clubCard = true, description = "Members 20% off", reward = 20.0, rewardType = 2))
        val (sum, items) = total(oil to 1)
        // 10 % of 29.90 is 2.99, so 29.90 − 2.99 = 26.91. The member saver stays inactive without
        // a card.
        assertEquals(26.91, sum, 0.001)
        assertEquals("2.99 RM", items[0].discountString.get())
        assertEquals("10% off", items[0].activeDiscountsString.get())
        assertEquals("Members 20% off", items[0].inactiveDiscountsString.get())

        // The card is set before this total is taken, yet the sum stays 26.91.
        TSettingsClient.setClubcard(findByBranchId("1001"), "12345678")   // not a card of the region: no member price
        assertEquals(26.91, total(oil to 1).first, 0.001)

        addMemberCard()
        val (member, _) = total(oil to 1)
        // Both savers are taken off the base price: 29.90 × (1 − 0.10 − 0.20) = 20.93.
        assertEquals(20.93, member, 0.001)
    }

    @Test
    fun quantityAndValueThresholds() {
        // RM1 off every 3, counted over all the articles of the promotion
        val buy3 = TSaver(501, thresholdQty = 3, description = "Buy 3 save RM1.00", reward = 1.0, rewardType = 1)
        // The four units (2 of a, 2 of b) form one group of three, so RM1 comes off once.
        val (sum, items) = total(article("a", 1.80, buy3) to 2, article("b", 2.00, buy3) to 2)
        // The whole RM1 lands on b: 4.00 − 1.00 = 3.00, while a keeps 2 × 1.80 = 3.60.
        assertEquals(listOf(3.60, 3.00), items.map { it.finalPrice.get() })
        assertEquals(6.60, sum, 0.001)
        // The saver description shows only on the line that received the discount.
        assertEquals(listOf("", "Buy 3 save RM1.00"), items.map { it.activeDiscountsString.get() })
        // 50 % off each full pair
        assertEquals(6.00, total(article("c", 3.00, TSaver(503, thresholdQty = 2, reward = 50.0, rewardType = 2)) to 3).first, 0.001)
        // RM2 off every RM10 spent; 10 % off from RM20
        assertEquals(10.00, total(article("d", 4.00, TSaver(504, thresholdValue = 10.0, reward = 2.0, rewardType = 1)) to 3).first, 0.001)
        // 3 × 7.50 = 22.50 reaches the RM20 threshold, so 10 % gives 22.50 − 2.25 = 20.25.
        assertEquals(20.25, total(article("e", 7.50, TSaver(505, thresholdValue = 20.0, reward = 10.0, rewardType = 2)) to 3).first, 0.001)
        // 2 × 7.50 = 15.00 is below RM20: no discount.
        assertEquals(15.00, total(article("e", 7.50, TSaver(505, thresholdValue = 20.0, reward = 10.0, rewardType = 2)) to 2).first, 0.001)
    }

    @Test
    fun cheapestFreeAndFixedPriceBundles() {
        // 3 for 2: the cheapest unit is free
        val threeForTwo = TSaver(507, thresholdQty = 3, rewardType = 7)
        // Three units share the promotion, so the cheapest unit (g at 1.50) is free and f keeps 2
        // × 2.00.
        val (sum, items) = total(article("f", 2.00, threeForTwo) to 2, article("g", 1.50, threeForTwo) to 1)
        assertEquals(listOf(4.00, 0.0), items.map { it.finalPrice.get() })
        assertEquals(4.00, sum, 0.001)
        // 3 for RM5: four units are one bundle and one at the full price
        assertEquals(7.00, total(article("h", 2.00, TSaver(508, thresholdQty = 3, reward = 5.0, rewardType = 8)) to 4).first, 0.001)
    }

    @Test
    fun departmentPromotionsAndCoupons() {
        // RM3 off an article of department 20 once two of department 10 are in the list
        val condition = TSaver(600, bucketId = 1, thresholdQty = 2, reward = 3.0, rewardType = 1, departmentDependencies = arrayListOf(10L))
        val reward = TSaver(600, bucketId = 2, reward = 3.0, rewardType = 1, departmentDependencies = arrayListOf(10L))
        val i = article("i", 5.00, condition, department = 10)
        val j = article("j", 8.00, reward, department = 20)
        // 2 × 5.00 + 8.00 − 3.00 = 15.00, with the condition met.
        assertEquals(15.00, total(i to 2, j to 1).first, 0.001)
        // A single department-10 unit misses the threshold: 5.00 + 8.00 = 13.00.
        assertEquals(13.00, total(i to 1, j to 1).first, 0.001)

        // a coupon of RM5 when more than RM20 of department 30 is bought
        val coupon = article("coupon", 0.01, TSaver(701, bucketId = 2, reward = 5.0, departmentDependencies = arrayListOf(30L)), TSaver(701, bucketId = 1, thresholdValue = 20.0))
        // 2 × 12.00 = 24.00 of department 30 exceeds RM20, so the coupon line becomes −5.00.
        val (sum, items) = total(article("n", 12.00, department = 30) to 2, coupon to 1)
        // The coupon's own line carries the negative reward, and article n keeps its full price.
        assertEquals(listOf(24.00, -5.00), items.map { it.finalPrice.get() })
        assertEquals(19.00, sum, 0.001)
        // 12.00 is under the threshold: the coupon adds nothing.
        assertEquals(12.00, total(article("n", 12.00, department = 30) to 1, coupon to 1).first, 0.001)
        // exactly the threshold is enough; the coupon's reward is its bucket-2 saver's, whichever comes first
        val couponLast = article("coupon", 0.01, TSaver(703, bucketId = 1, thresholdValue = 20.0), TSaver(703, bucketId = 2, reward = 4.0, departmentDependencies = arrayListOf(30L)))
        // 2 × 10.00 = 20.00 meets the threshold exactly. 20.00 − 4.00 = 16.00, even though the
        // bucket-2 saver comes second here.
        assertEquals(16.00, total(article("n", 10.00, department = 30) to 2, couponLast to 1).first, 0.001)

        // a coupon of RM2 on a named article
        val onArticle = TSaver(702, bucketId = 1, description = "Coupon RM2", articleDependencies = arrayListOf("l"))
        // The coupon article's bucket-2 saver and l's bucket-1 saver share id 702. 6.00 − 2.00 =
        // 4.00.
        val (withArticle, lines) = total(article("l", 6.00, onArticle) to 1,
            article("coupon2", 0.01, TSaver(702, bucketId = 2, reward = 2.0, articleDependencies = arrayListOf("l"))) to 1)
        assertEquals(4.00, withArticle, 0.001)
        // The discount shows on the named article's line under its own saver's description.
        assertEquals("Coupon RM2", lines[0].activeDiscountsString.get())
        // the named article has no saver of the coupon's promotion: the coupon still counts
        assertEquals(4.00, total(article("l", 6.00) to 1,
            article("coupon2", 0.01, TSaver(702, bucketId = 2, reward = 2.0, articleDependencies = arrayListOf("l"))) to 1).first, 0.001)
    }

    @Test
    fun theEmployeeDiscountNeedsTheEmployeeCodeAndAMemberCard() {
        // Has no price. Its type marks it as the employee code.
        val staff = TArticle("2288859000001", name = "STAFF", articleType = ArticleType.EMPLOYEE_CODE)
        // milo 21.90, an article with points = 1 at 10.00, and the staff code.
        val items = arrayOf(article("milo", 21.90) to 1, TArticle("points", articlePrice = 10.0, points = 1) to 1, staff to 1)
        // Without a member card the employee discount is not applicable, even with the code in the
        // list.
        assertFalse(calculator.isDiscountApplicable(ArrayList(items.map { TItemViewModel(it.first, it.second) })))
        // 21.90 + 10.00 = 31.90: no discount applies.
        assertEquals(31.90, total(*items, employee = true).first, 0.001)

        addMemberCard()
        assertTrue(calculator.isDiscountApplicable(ArrayList(items.map { TItemViewModel(it.first, it.second) })))
        // 31.90 − 29.71 = 2.19, which is 10 % of milo's 21.90. The points article's 10.00 is not
        // reduced.
        assertEquals(29.71, total(*items, employee = true).first, 0.001)
        // Without the employee flag the card alone changes nothing.
        assertEquals(31.90, total(*items).first, 0.001)

        // on the difference list the discount is of the prices this run worked out
        val diffItems = ArrayList(items.map { TItemViewModel(it.first, it.second) })
        // A calculator built with the last flag true reaches the same 29.71 on fresh view models.
        assertEquals(29.71, PricingCalculatorLocal(TSettingsClient, "RM", "1001", true).calculateTotal(diffItems, true), 0.001)
    }
}
