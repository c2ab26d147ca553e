/*
 * Computes per-item prices and a basket total for scanned item view models, then writes the
 * results back into those view models. calculateTotal first builds one ComputationUnit per item,
 * taking base prices from calculatePrice. It then runs department promotions, threshold discounts,
 * article-dependent discounts and coupon rules in a fixed order, each changing the units'
 * PriceData in place. Later stages read the afterDiscount values that earlier stages left, so
 * changing the order changes the totals. Subclasses supply the reward arithmetic, the price
 * clamping and which savers count for threshold discounts.
 */
package org.rennodor.scanshop.pricing

import form.ncore.runtime.findByBranchId
import form.ncore.runtime.isMembercardValid
import form.ncore.runtime.logDebug
import java.io.Serializable
import kotlin.math.max
import kotlin.math.min
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TSaver
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.formatWithCurrency
import org.rennodor.scanshop.util.roundToRegion

/**
 * Holds a settings client, a currency, a store region looked up from the branch id and a flag that
 * chooses between regular and diff-price output. employeeDiscount is also stored and is
 * overwritten by every calculateTotal call.
 */
abstract class PricingCalculatorBase(
    private val settings: TSettingsClient,
    private val currency: String,
    branchId: String,
    private val useDiffPrice: Boolean
) :
    TIPricingCalculator {

    /**
     * Pairs an item view model with the mutable price record that every discount stage edits for
     * that item.
     */
    data class ComputationUnit(val item: TItemViewModel, val priceData: PriceData)

    /**
     * Working prices for one item. afterDiscount includes the deposit and may go negative for a
     * coupon. beforeDiscount holds the undiscounted price without the deposit. priceForItem is the
     * price of a single piece or weighed portion, and activatedDiscounts records the savers
     * applied during this calculation.
     */
    data class PriceData(
        var afterDiscount: Double = 0.0,
        var beforeDiscount: Double = 0.0,
        var priceForItem: Double = 0.0,
        var depositPrice: Double = 0.0,
        val activatedDiscounts: ArrayList<TSaver> = arrayListOf()
    ) :
        Serializable

    companion object {
        /**
         * An article priced exactly 0.01 is treated as a coupon throughout this class. Its own
         * price is zeroed and it is handled by applyDiscountRules.
         */
        fun isSpecialArticle(article: TArticle) = article.articlePrice == 0.01
    }

    /**
     * Makes a coupon unit carry its reward as a negative price and moves the matching saver from
     * inactive to active on the affected item views. Precondition: the coupon unit has a saver
     * with bucketId 2, otherwise first throws. Both callers check this first.
     */
    private fun activateCoupon(
        unit: ComputationUnit,
        list: ArrayList<TItemViewModel>,
        model: TItemViewModel? = null
    ) {
        val saver = unit.item.tArticle.savers.first { it.bucketId == 2 }
        // Overwrites rather than subtracts, so any earlier price on the coupon unit is discarded.
        // For example, a reward of 2.0 gives afterDiscount -2.0, which then lowers the total.
        unit.priceData.afterDiscount = -saver.reward
        // When a specific dependency item was matched, only that item shows the promotion as
        // active.
        if (model != null) {
            val i = model.tArticle.savers.indexOfFirst {
                it.promotionNumber == saver.promotionNumber
            }
            // getOrNull tolerates indexOfFirst returning -1 when the model has no saver of that
            // promotion. In that case the inactive entries are still removed, but nothing is
            // added.
            val inactiveSaver = model.tArticle.savers.getOrNull(i)
            model.inactiveDiscounts.removeAll(SameCouponPromotionPredicate(saver))
            if (inactiveSaver != null) model.activeDiscounts.add(inactiveSaver)
            model.updateDiscountLists()
        } else {
            // With no single dependency item, every item that carries the promotion has it marked
            // active.
            val itemsWithPromotion = list.filter {
                it.tArticle.savers.any {it.promotionNumber == saver.promotionNumber}
            }
            for (item in itemsWithPromotion) {
                val promotionSaver =
                    item.tArticle.savers.firstOrNull { it.promotionNumber == saver.promotionNumber }
                val inactiveIndex =
                    item.inactiveDiscounts.indexOfFirst { it.promotionNumber == saver.promotionNumber }
                if (inactiveIndex != -1) {
                    item.inactiveDiscounts.removeAt(inactiveIndex)
                }
                // The non-null assertion holds because the filter above kept only items with a
                // saver of this promotion number.
                item.activeDiscounts.add(promotionSaver!!)
                item.updateDiscountLists()
            }
        }
    }

    /**
     * Returns the amount to subtract for a reward. In this class rewardType 2 is passed with a
     * price base and rewardType 1 is also passed to it.
     */
    abstract fun computeReward(price: Double, rewardType: Int, reward: Double): Double

    /**
     * Applies a promotion group that has department dependencies. Groups without such dependencies
     * fall through and change nothing. The reward type and reward value come from the first saver
     * in the group.
     */
    private fun applyPromotion(
        list: ArrayList<ComputationUnit>,
        memberCardValid: Boolean,
        savers: List<TSaver>,
        map: HashMap<String, Int>
    ) {
        val number = savers.firstOrNull()?.promotionNumber ?: return
        val rewardType = savers.first().rewardType
        val reward = savers.first().reward

        val hasDependencies = savers.any { it.departmentDependencies.isNullOrEmpty().not() }
        if (hasDependencies) {
            // The discount is booked on the saver with bucketId 2. Without one the promotion is
            // skipped and only logged.
            val preparedDiscount = savers.firstOrNull { it.bucketId == 2 }
            if (preparedDiscount == null) {
                logDebug("cannot apply promotion $number, no saver with bucketId 2 found")
                return
            }
            if (rewardType == 1) {
                // rewardType 1 reduces only the first unit carrying the saver. rewardType 2 below
                // reduces every unit that carries it.
                val unit = list.firstOrNull { it.item.tArticle.savers.contains(preparedDiscount) }
                if (unit != null) {
                    unit.priceData.afterDiscount -=
                        computeReward(unit.priceData.afterDiscount, rewardType, reward)
                    if (!unit.priceData.activatedDiscounts.contains(preparedDiscount)) {
                        unit.priceData.activatedDiscounts.add(preparedDiscount)
                    }
                } else {
                    logDebug("cannot apply promotion $number, no discountable item found")
                }
            } else if (rewardType == 2) {
                val unitsWithDiscount = list.filter { it.item.tArticle.savers.contains(preparedDiscount) }
                for (unit in unitsWithDiscount) {
                    unit.priceData.afterDiscount -=
                        computeReward(unit.priceData.afterDiscount, rewardType, reward)
                    if (!unit.priceData.activatedDiscounts.contains(preparedDiscount)) {
                        unit.priceData.activatedDiscounts.add(preparedDiscount)
                    }
                }
            } else {
                logDebug("REWARD TYPE NOT IMPLEMENTED: $rewardType")
            }
            return
        }
    }

    /**
     * Discounts a unit when enough of its dependency articles are in the basket. Dependency
     * quantities are used up as they are consumed, so the same dependency items cannot fund a
     * second unit's discount.
     */
    private fun applyArticleDiscounts(
        list: ArrayList<ComputationUnit>,
        map: HashMap<String, TArticle>,
        memberCardValid: Boolean
    ) {
        // Local counts by parsed barcode. applyDiscountRules recounts from scratch, so consumption
        // here does not carry into coupon matching.
        val barcodeCount = countItemsByBarcode(list)

        val regularUnits = list.filterNot { isSpecialArticle(it.item.tArticle) }

        for (unit in regularUnits) {
            val dependentSavers =
                unit.item.tArticle.savers.filter {
                    // Bucket 1 savers are excluded because they carry the condition side of a
                    // promotion. Club card savers apply only with a valid member card.
                    !it.articleDependencies.isNullOrEmpty() && it.bucketId != 1 && ((it.clubCard && memberCardValid) || !it.clubCard)
                }
            for (saver in dependentSavers) {
                val presentDependencies = saver.articleDependencies?.filter(barcodeCount::contains)
                val dependencyArticles = mutableMapOf<String, TArticle>()
                map.forEach {
                    if (presentDependencies?.contains(it.key) == true) {
                        dependencyArticles[it.key] = it.value
                    }
                }
                // Any one present dependency article is used to read the promotion's thresholdQty.
                // The map is keyed by itemId, so the key must equal a dependency entry.
                val article = dependencyArticles.entries.firstOrNull()?.value
                val dependencySaver =
                    article?.savers?.firstOrNull { it.promotionNumber == saver.promotionNumber }
                if (dependencySaver != null) {
                    val thresholdQty = dependencySaver.thresholdQty
                    // Example: thresholdQty 2 and dependency A counted 5 give 2 rounds. A unit of
                    // quantity 1 then gets min 1, consumes 2 from A, leaves A at 3, and receives
                    // one reward.
                    val possibleRounds = (presentDependencies?.sumBy { barcodeCount[it] ?: 0 } ?: 0) / thresholdQty
                    val min = min(getQuantity(unit.item), possibleRounds)
                    if (min > 0) {
                        var remaining = thresholdQty * min
                        presentDependencies?.forEach {
                            barcodeCount[it]?.let { value ->
                                val taken = min(value, remaining)
                                barcodeCount[it] = value - taken
                                remaining -= taken
                            }
                        }
                        // The reward is computed once on the current price and multiplied by the
                        // number of rounds, rather than applied round by round.
                        unit.priceData.afterDiscount -=
                            computeReward(
                                unit.priceData.afterDiscount,
                                saver.rewardType,
                                saver.reward
                            ) * min
                        if (!unit.priceData.activatedDiscounts.contains(saver))
                            unit.priceData.activatedDiscounts.add(saver)
                    }
                }
            }
        }
    }

    /**
     * Subclass filter that decides which savers take part in applyThresholdDiscounts.
     */
    protected abstract fun isEligible(saver: TSaver): Boolean

    /**
     * Collects eligible savers from all units and groups them by promotion number. The first saver
     * of each group decides the club card rule and the thresholds, and its units are those whose
     * saver list contains that saver. A quantity threshold takes precedence over a value
     * threshold. A group with neither threshold is ignored.
     */
    private fun applyThresholdDiscounts(list: ArrayList<ComputationUnit>, memberCardValid: Boolean) {
        val eligibleSavers = arrayListOf<TSaver>()
        list.forEach {
            eligibleSavers.addAll(it.item.tArticle.savers.filter(::isEligible))
        }
        val map = mutableMapOf<Int?, MutableList<TSaver>>()
        eligibleSavers.forEach {
            map.getOrPut(it.promotionNumber, { mutableListOf() }).add(it)
        }
        map.values.forEach {
            val saver = it.first()
            if (saver.clubCard && !memberCardValid) {
                return@forEach
            }
            val thresholdQty = saver.thresholdQty
            val thresholdValue = saver.thresholdValue
            val unitsWithThisSaver = list.filter { it.item.tArticle.savers.contains(saver) }
            if (thresholdQty > 0) {
                applyQuantityDiscount(saver, unitsWithThisSaver, thresholdQty)
            } else if (thresholdValue > 0.0) {
                applyValueDiscount(saver, unitsWithThisSaver, thresholdValue)
            }
        }
    }

    protected open fun applyQuantityDiscount(
        discount: TSaver,
        unitsWithThisSaver: List<ComputationUnit>,
        thresholdQty: Int
    ) {
        val rewardType = discount.rewardType
        val reward = discount.reward
        // The item count still short of a threshold carries forward from one unit to the next, in
        // list order.
        var remainder = 0;
        when (rewardType) {
            1 -> {

                // Example: thresholdQty 3, reward 1.0, quantities 2 then 2. The first unit gets
                // factor 0 and a remainder of 2. The second gets count 4, factor 1, loses 1.0 and
                // keeps a remainder of 1. The reward lands on the unit that completes a set.
                unitsWithThisSaver.forEach { unit ->
                    val count = remainder + getQuantity(unit.item)

                    val factor = count / thresholdQty

                    // The fixed reward per completed set is subtracted without clampPrice, unlike
                    // rewardType 2.
                    unit.priceData.afterDiscount = unit.priceData.afterDiscount - factor * reward
                    remainder = count % thresholdQty
                    if (factor > 0) {
                        unit.priceData.activatedDiscounts.add(discount)
                    }
                }
            }

            2 -> {
                // value of the items left over from the previous unit
                var remainderValue = 0.0
                unitsWithThisSaver.forEach { unit ->
                    val count = getQuantity(unit.item) + remainder
                    val factor = count / thresholdQty
                    val newRemainder = count % thresholdQty

                    if (factor > 0) {
                        // The reward base covers the items this unit contributes to completed sets
                        // plus the carried value of earlier leftovers. Example: thresholdQty 3,
                        // prior remainder 2 worth 2.0, quantity 2 at 2.0 each. The base is
                        // (3-2)*2.0+2.0 = 4.0.
                        val rewardX = computeReward(
                            (factor * thresholdQty - remainder) * unit.priceData.priceForItem + remainderValue,
                            2,
                            reward
                        )
                        unit.priceData.afterDiscount = clampPrice(unit.priceData.afterDiscount - rewardX)
                        unit.priceData.activatedDiscounts.add(discount)
                    }
                    // Leftover items are valued at this unit's price, since they come from this
                    // unit.
                    remainderValue = newRemainder * unit.priceData.priceForItem
                    remainder = newRemainder
                }
            }
        }
    }

    protected open fun applyValueDiscount(
        discount: TSaver,
        unitsWithThisSaver: List<ComputationUnit>,
        threshold: Double
    ) {
        val rewardType = discount.rewardType
        val reward = discount.reward
        // Only the rewardType 2 branch uses this running total.
        var sum = 0.0
        when (rewardType) {
            1 -> {
                var remainderValue = 0.0

                // Example: threshold 10, reward 2, beforeDiscount 6 then 9. The first unit keeps 6
                // as remainder. The second reaches 15, gets factor 1, loses 2 and carries 5.
                unitsWithThisSaver.forEach { unit ->
                    val valueSum = remainderValue + unit.priceData.beforeDiscount
                    val factor = Math.floor(valueSum / threshold)
                    remainderValue = valueSum % threshold

                    unit.priceData.afterDiscount =
                        unit.priceData.afterDiscount - factor * reward
                    if (factor > 0) {
                        unit.priceData.activatedDiscounts.add(discount)
                    }
                }
            }

            2 -> {
                // rewardType 2 checks the combined undiscounted value once. If the threshold is
                // reached, every unit gets the reward on its own current price.
                unitsWithThisSaver.forEach { sum += it.priceData.beforeDiscount }
                if (sum >= threshold) {
                    unitsWithThisSaver.forEach { unit ->
                        unit.priceData.afterDiscount -= computeReward(
                            unit.priceData.afterDiscount,
                            2,
                            reward
                        )
                        unit.priceData.activatedDiscounts.add(discount)
                    }
                }
            }
        }
    }

    /**
     * Subclass bound applied to a price after the quantity-based rewardType 2 reward.
     */
    abstract fun clampPrice(price: Double): Double

    /**
     * Activates coupon units whose conditions hold. Department coupons need their group's value
     * and count to reach the condition saver's thresholds. Article coupons need one
     * still-unclaimed dependency item in the basket.
     */
    private fun applyDiscountRules(
        couponUnits: ArrayList<ComputationUnit>,
        allUnits: ArrayList<ComputationUnit>,
        currency: String
    ) {

        // Item views of all units, used to find condition and dependency items.
        val finalItems = arrayListOf<TItemViewModel>().also { finalItems ->
            finalItems.addAll(allUnits.map { it.item })
        }

        // reset prices
        couponUnits.map { it.item }.forEach { model ->
            model.priceForItem.set(0.0)
            model.finalPrice.set(0.0)
            model.totalPriceString.set(formatWithCurrency(0.0, currency, storeRegion))
            model.discount.set(0.0)
            model.discountString.set(formatWithCurrency(0.0, currency, storeRegion))
        }

        val barcodeCount = countItemsByBarcode(allUnits)

        for (unit in couponUnits) {
            // Only coupons with a bucketId 2 saver are handled, which also meets activateCoupon's
            // precondition.
            val saver = unit.item.tArticle.savers.firstOrNull { it.bucketId == 2 } ?: continue
            val departmentDependencies = saver.departmentDependencies
            when {
                departmentDependencies.isNullOrEmpty().not() -> {

                    val conditionSaver: TSaver?

                    // the saver with bucketId 1 of the same promotion holds the condition
                    val conditionalItem =
                        finalItems.firstOrNull { it.tArticle.savers.any { (it.promotionNumber == saver.promotionNumber) && (it.bucketId == 1) } }

                    conditionSaver =
                        conditionalItem?.tArticle?.savers?.firstOrNull { it.promotionNumber == saver.promotionNumber && it.bucketId == 1 }

                    // The value sum matches on department or sub-department and uses
                    // afterDiscount, so it reflects discounts from the earlier stages.
                    val groupSum = allUnits.filter { unitToCheckDep ->
                        (departmentDependencies!!.contains(unitToCheckDep.item.tArticle.departmentId.toLong()) || departmentDependencies.contains(
                            unitToCheckDep.item.tArticle.subDepId.toLong()
                        ))
                    }.sumByDouble { unitToCheckDep -> unitToCheckDep.priceData.afterDiscount }
                    // The count matches on department only, unlike the value sum above.
                    val groupCount = finalItems.filter { departmentEligible ->
                        departmentDependencies!!.contains(departmentEligible.tArticle.departmentId.toLong())
                    }.sumBy { getQuantity(it) }

                    if (conditionSaver == null) {
                        continue
                    }

                    // A condition with neither threshold set never activates its coupon.
                    if (conditionSaver.thresholdValue <= 0.0 && conditionSaver.thresholdQty <= 0) {
                        continue
                    }

                    // Example: thresholdValue 20, thresholdQty 0, a group worth 25. Both tests
                    // pass because any count is at least 0, so the coupon activates.
                    if (groupSum >= conditionSaver.thresholdValue &&
                        groupCount >= conditionSaver.thresholdQty
                    ) {
                        activateCoupon(unit, finalItems)
                    }
                }
                else -> {
                    when {
                        saver.articleDependencies.isNullOrEmpty() -> continue
                        else -> {
                            // Takes the first dependency still counted in the basket. It lowers
                            // that count by one so each dependency item can redeem only one
                            // coupon, and drops the key at zero.
                            val errorItem =
                                saver.articleDependencies?.firstOrNull { barcodeCount.contains(it) }
                            if (errorItem != null) {
                                barcodeCount[errorItem] = barcodeCount[errorItem]!! - 1
                                if (barcodeCount[errorItem]!! <= 0) {
                                    barcodeCount.remove(errorItem)
                                }
                                val checkItem =
                                    finalItems.firstOrNull { it.tArticle.articleKey == errorItem }
                                // checkItem may be null when no item's articleKey equals the
                                // barcode key. activateCoupon then marks every item of the
                                // promotion.
                                activateCoupon(unit, finalItems, checkItem)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums quantities per barcode parsed from the item id, so several views with the same barcode
     * merge into one count.
     */
    private fun countItemsByBarcode(list: ArrayList<ComputationUnit>): HashMap<String, Int> {
        val barcodeCount = hashMapOf<String, Int>()
        list.forEach { item ->
            val barcode = TItemStorage.CREATOR.parseBarcode(item.item.itemId)
            val count =
                if (barcodeCount.containsKey(barcode)) barcodeCount[barcode]!!.plus(getQuantity(item.item)) else getQuantity(
                    item.item
                )
            barcodeCount[barcode] = count
        }
        return barcodeCount
    }

    /**
     * Groups every saver in the basket by promotion number. A group is applied only if it has
     * department dependencies, is not tied to a coupon and meets its thresholds.
     */
    private fun applyPromotions(list: ArrayList<ComputationUnit>, memberCardValid: Boolean) {
        val map = countItemsByBarcode(list)
        val allSavers = arrayListOf<TSaver>()
        list.forEach {
            allSavers.addAll(it.item.tArticle.savers)
        }
        val saversByPromotion = mutableMapOf<Int?, MutableList<TSaver>>()
        allSavers.forEach {
            saversByPromotion.getOrPut(it.promotionNumber, { mutableListOf() }).add(it)
        }
        saversByPromotion.values.forEach {
            if (isComputableInNewStyle(list, it)) {
                logDebug("promotion allowed to be computed in the new style: ${it.firstOrNull()?.promotionNumber}")
                if (meetsThresholds(list, memberCardValid, it)) {
                    applyPromotion(list, memberCardValid, it, map)
                }
            } else {
                logDebug("promotion NOT allowed to be computed in the new style: ${it.firstOrNull()?.promotionNumber}")
            }
        }
    }

    /**
     * Rejects the group if any saver needs a club card without a valid card, or has an unmet
     * threshold. Dependent units match by articleKey or departmentId, and union keeps a unit
     * matched both ways from counting twice.
     */
    private fun meetsThresholds(
        list: ArrayList<ComputationUnit>,
        memberCardValid: Boolean,
        savers: List<TSaver>
    ): Boolean {
        val number = savers.firstOrNull()?.promotionNumber ?: return false
        savers.forEach {
            if (it.clubCard && !memberCardValid) {
                logDebug("clubcard required, promotion $number rejected")
                return false
            }
            if (it.thresholdValue > 0 || it.thresholdQty > 0) {
                val articleUnits = list.filter { unit ->
                    it.articleDependencies?.contains(unit.item.tArticle.articleKey) == true
                }
                val departmentUnits = list.filter { unit ->
                    it.departmentDependencies?.contains(unit.item.tArticle.departmentId.toLong()) == true
                }
                val dependentUnits = arrayListOf<ComputationUnit>()
                dependentUnits.addAll(articleUnits.union(departmentUnits).toList())
                if (it.thresholdQty > 0) {
                    val sum = dependentUnits.map { unit -> getQuantity(unit.item) }.sum()
                    if (sum < it.thresholdQty) {
                        logDebug("threshold quantity not reached, promotion $number rejected")
                        return false
                    }
                }
                if (it.thresholdValue > 0) {
                    // Uses afterDiscount at this point, which already includes calculatePrice's
                    // regular discounts and the deposit.
                    val sum = dependentUnits.sumByDouble { unit -> unit.priceData.afterDiscount }
                    if (sum < it.thresholdValue) {
                        logDebug("threshold value not reached, promotion $number rejected")
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * A promotion qualifies only when some saver has department dependencies and no coupon in the
     * basket carries its number. Coupon promotions are left to applyDiscountRules.
     */
    private fun isComputableInNewStyle(
        list: ArrayList<ComputationUnit>,
        savers: List<TSaver>
    ): Boolean {
        val number = savers.firstOrNull()?.promotionNumber ?: return false
        val hasDependencies = savers.any { it.departmentDependencies.isNullOrEmpty().not() }
        if (!hasDependencies) {
            return false
        }

        // if the promotionNumber is used in a coupon, we do not compute it in the new style
        if (list.any { isSpecialArticle(it.item.tArticle) && it.item.tArticle.savers.any { it.promotionNumber == number } }) {
            return false
        }
        return true
    }

    /**
     * Call order matters. calculatePrice clears each item's discount lists and sets base prices,
     * then the stages refine them, and only then are the view models written and summed.
     */
    override fun calculateTotal(items: ArrayList<TItemViewModel>, allowEmployeeDiscount: Boolean): Double {
        this.employeeDiscount = allowEmployeeDiscount && isDiscountApplicable(items)
        val memberCardValid = storeRegion.isMembercardValid(settings.getClubcard(storeRegion))
        logDebug("employee discount $employeeDiscount")
        // Keyed by itemId. Items sharing an id leave the last one's article.
        val map = hashMapOf<String, TArticle>().also { map ->
            items.forEach { map[it.itemId] = it.tArticle }
        }
        val list = ArrayList(
            items.map { ComputationUnit(it, calculatePrice(it)) }
        )
        // Collected before the stages run. The stages mutate the same unit objects, so this list
        // sees their changes.
        val couponUnits = ArrayList(list.filter { isSpecialArticle(it.item.tArticle) })
        applyPromotions(list, memberCardValid)
        applyThresholdDiscounts(list, memberCardValid)
        applyArticleDiscounts(list, map, memberCardValid)
        applyDiscountRules(couponUnits, list, currency)
        if (useDiffPrice) {
            list.forEach {
                updateDiffPrices(it.item, it.priceData)
            }
        } else {
            list.forEach {
                updateItemPrices(it.item, it.priceData)
            }
        }
        val total =
            if (useDiffPrice) items.map { it.diffPrice.get() }.sum() else items.map { it.finalPrice.get() }.sum()

        // Example: total 50 with 40 from items without points gives 50 - 4 = 46.
        return if (employeeDiscount) {
            total - items.filter { it.tArticle.points == null }
                .map { if (useDiffPrice) it.diffPrice.get() else it.finalPrice.get() }.sum() * 0.1
        } else {
            total
        }
    }

    /**
     * A diffCount of -1 means no diff count is set, so the regular count is used.
     */
    protected fun getQuantity(item: TItemViewModel) =
        if (useDiffPrice && item.diffCount.get() != -1) item.diffCount.get() else item.count.get()

    protected fun isUsingDiffPrice() = useDiffPrice

    private val storeRegion = findByBranchId(branchId)
    /**
     * True when a saver has either article or department dependencies.
     */
    protected fun hasDependencies(saver: TSaver): Boolean {
        val group = saver.articleDependencies
        val branch = saver.departmentDependencies
        if (group.isNullOrEmpty() && branch.isNullOrEmpty()) {
            return false
        }
        return true
    }

    private var employeeDiscount: Boolean = false
    /**
     * Builds the starting PriceData for one item from its article prices, quantity, weight,
     * deposit and unconditional savers. It clears the item's discount lists first so each
     * calculation rebuilds them.
     */
    open fun calculatePrice(item: TItemViewModel): PriceData {
        val ret = PriceData()
        item.activeDiscounts.clear()
        item.inactiveDiscounts.clear()
        val memberCardValid = storeRegion.isMembercardValid(settings.getClubcard(storeRegion))
        // Despite its name, this is the unit price used for the discounted total. Tag barcodes
        // divide discountedPrice by a region divisor. Other articles use discountedPrice when
        // positive, else articlePrice.
        val divisor = when (item.tArticle.scannedBarcodeType) {
            ArticleType.SALE_TAG -> {
                item.tArticle.discountedPrice / storeRegion.saleTagDivisor
            }
            ArticleType.PRICE_TAG -> {
                item.tArticle.discountedPrice / storeRegion.priceTagDivisor
            }
            else -> {
                if (item.tArticle.discountedPrice > 0) item.tArticle.discountedPrice
                else item.tArticle.articlePrice
            }
        }
        var noDiscountPrice = if (item.tArticle.weight > 0) {
            val counter = this.getQuantity(item)
            // Weighted articles are priced per 1000 weight units. For example, quantity 2, weight
            // 250 and price 8.0 give 4.0.
            counter * item.tArticle.weight * item.tArticle.articlePrice / 1000
        } else {
            this.getQuantity(item) * item.tArticle.articlePrice
        }
        var regularDiscountPrice = if (item.tArticle.weight > 0) {
            val counter = this.getQuantity(item)
            counter * item.tArticle.weight * divisor / 1000
        } else {
            this.getQuantity(item) * divisor
        }

        if (item.tArticle.articleType == ArticleType.EMPLOYEE_CODE) {
            // Employee code articles lose their savers and price at zero. The savers are cleared
            // on the shared article object itself.
            item.tArticle.savers.clear()
            regularDiscountPrice = 0.0
            noDiscountPrice = 0.0
        }
        // Unconditional savers are those with no dependencies, rewardType 2 and no thresholds.
        // Their rewards are summed and applied in one computeReward call, so 10 and 5 act as a
        // single reward of 15.
        val regularDiscounts = item.tArticle.savers.filterNot {
            hasDependencies(it)
        }.filter {
            it.rewardType == 2 && it.thresholdQty == 0 && it.thresholdValue == 0.0
        }

        var r = 0.0
        regularDiscounts.forEach {
            if (!it.clubCard || memberCardValid) {
                logDebug("applying percentage discount: $it")
                r += it.reward
                if (it.reward > 0) {
                    ret.activatedDiscounts.add(it)
                }
            }
        }

        regularDiscountPrice -= computeReward(regularDiscountPrice, 2, r)
        ret.priceForItem = if (item.tArticle.weight > 0) {
            item.tArticle.weight * item.tArticle.articlePrice / 1000
        } else {
            item.tArticle.articlePrice
        }

        // The deposit is added to the discounted price only, so beforeDiscount never includes it.
        item.tArticle.depositArticle?.articlePrice?.times(getQuantity(item))?.also {
            ret.depositPrice = it
            regularDiscountPrice += it
        }

        val beforeRounded = roundToRegion(noDiscountPrice, storeRegion)
        val afterRounded = roundToRegion(regularDiscountPrice, storeRegion)
        if (isSpecialArticle(item.tArticle)) {
            ret.beforeDiscount = 0.0
            ret.afterDiscount = 0.0
        } else {
            ret.beforeDiscount = beforeRounded
            ret.afterDiscount = afterRounded
        }
        // A zero quantity forces afterDiscount to 0 even when a deposit was added.
        if (getQuantity(item) == 0) ret.afterDiscount = 0.0
        return ret
    }

    /**
     * Copies PriceData into the regular price fields of the view and rebuilds the active and
     * inactive discount lists.
     */
    open fun updateItemPrices(item: TItemViewModel, priceData: PriceData) {
        // The deposit is added back because afterDiscount includes it. Example: before 10, after
        // 11 with a deposit of 2 gives 10-11+2 = 1. The result never goes below 0.
        val discountAmount = max(
            0.0, (priceData.beforeDiscount - priceData.afterDiscount) + priceData.depositPrice
        )
        item.beforeDiscountPriceString.set(
            formatWithCurrency(priceData.beforeDiscount, currency, storeRegion)
        )
        item.priceForItem.set(priceData.priceForItem)
        item.depositPrice.set(priceData.depositPrice)
        item.depositPriceString.set(formatWithCurrency(priceData.depositPrice, currency, storeRegion))
        item.updateDepositText()
        item.finalPrice.set(priceData.afterDiscount)
        item.discount.set(discountAmount)
        item.totalPriceString.set(formatWithCurrency(priceData.afterDiscount, currency, storeRegion))
        item.discountString.set(formatWithCurrency(discountAmount, currency, storeRegion))

        item.activeDiscounts.addAll(priceData.activatedDiscounts.filterNot { item.activeDiscounts.contains(it) })
        // Savers of promotions not active on the item are listed as inactive, provided they have
        // no article dependencies or are bucket 2.
        item.inactiveDiscounts.addAll(item.tArticle.savers.filter {
            !item.activeDiscounts.any { o -> it.promotionNumber == o.promotionNumber } &&
                    (it.articleDependencies.isNullOrEmpty() || it.bucketId == 2) })

        item.updateDiscountLists()
    }

    /**
     * Writes the diff-price fields of the view. A hard diff price keeps its stored value and is
     * only reformatted. The comparison flags use finalPrice and depositPrice, which this mode does
     * not write.
     */
    private fun updateDiffPrices(item: TItemViewModel, priceData: PriceData) {
        if (!item.diffPriceHard) {
            item.diffPrice.set(priceData.afterDiscount)
            item.diffPriceString.set(formatWithCurrency(priceData.afterDiscount, currency, storeRegion))
        } else {
            item.diffPriceString.set(formatWithCurrency(item.diffPrice.get(), currency, storeRegion))
        }
        item.diffPositive.set(item.diffPrice.get() <= item.finalPrice.get())
        item.diffDepositPrice.set(priceData.depositPrice)
        item.diffDepositPriceString.set(formatWithCurrency(priceData.depositPrice, currency, storeRegion))
        item.diffDepositPositive.set(item.diffDepositPrice.get() <= item.depositPrice.get())
        item.updateDepositText()
    }

    /**
     * True when the basket holds an employee code article and the stored club card setting differs
     * from the empty string.
     */
    override fun isDiscountApplicable(items: ArrayList<TItemViewModel>): Boolean {
        val filter = items.filter { it.tArticle.articleType == ArticleType.EMPLOYEE_CODE }
        return filter.isNotEmpty() && settings.getClubcard(storeRegion) != ""
    }
}
