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

abstract class PricingCalculatorBase(
    private val settings: TSettingsClient,
    private val currency: String,
    branchId: String,
    private val useDiffPrice: Boolean
) :
    TIPricingCalculator {

    data class ComputationUnit(val item: TItemViewModel, val priceData: PriceData)

    data class PriceData(
        var afterDiscount: Double = 0.0,
        var beforeDiscount: Double = 0.0,
        var priceForItem: Double = 0.0,
        var depositPrice: Double = 0.0,
        val activatedDiscounts: ArrayList<TSaver> = arrayListOf()
    ) :
        Serializable

    companion object {
        fun isSpecialArticle(article: TArticle) = article.articlePrice == 0.01
    }

    private fun activateCoupon(
        unit: ComputationUnit,
        list: ArrayList<TItemViewModel>,
        model: TItemViewModel? = null
    ) {
        val saver = unit.item.tArticle.savers.first { it.bucketId == 2 }
        unit.priceData.afterDiscount = -saver.reward
        if (model != null) {
            val i = model.tArticle.savers.indexOfFirst {
                it.promotionNumber == saver.promotionNumber
            }
            val inactiveSaver = model.tArticle.savers.getOrNull(i)
            model.inactiveDiscounts.removeAll(SameCouponPromotionPredicate(saver))
            if (inactiveSaver != null) model.activeDiscounts.add(inactiveSaver)
            model.updateDiscountLists()
        } else {
            val list1 = list.filter {
                it.tArticle.savers.any {it.promotionNumber == saver.promotionNumber}
            }
            for (i in list1) {
                val savera =
                    i.tArticle.savers.firstOrNull { it.promotionNumber == saver.promotionNumber }
                val indexOfFirst =
                    i.inactiveDiscounts.indexOfFirst { it.promotionNumber == saver.promotionNumber }
                if (indexOfFirst != -1) {
                    i.inactiveDiscounts.removeAt(indexOfFirst)
                }
                i.activeDiscounts.add(savera!!)
                i.updateDiscountLists()
            }
        }
    }

    abstract fun computeReward(x: Double, rewardType: Int, reward: Double): Double

    private fun applyPromotion(
        list: ArrayList<ComputationUnit>,
        z: Boolean,
        list1: List<TSaver>,
        map: HashMap<String, Int>
    ) {
        val number = list1.firstOrNull()?.promotionNumber ?: return
        val rewardType = list1.first().rewardType
        val reward = list1.first().reward

        val hasDependencies = list1.any { it.departmentDependencies.isNullOrEmpty().not() }
        if (hasDependencies) {
            val preparedDiscount = list1.firstOrNull { it.bucketId == 2 }
            if (preparedDiscount == null) {
                logDebug("cannot apply promotion $number, no saver with bucketId 2 found")
                return
            }
            if (rewardType == 1) {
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
                val list2 = list.filter { it.item.tArticle.savers.contains(preparedDiscount) }
                for (unit in list2) {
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

    private fun applyArticleDiscounts(
        list: ArrayList<ComputationUnit>,
        map: HashMap<String, TArticle>,
        z: Boolean
    ) {
        val map1 = countItemsByBarcode(list)

        val list1 = list.filterNot { isSpecialArticle(it.item.tArticle) }

        for (unit in list1) {
            val list2 =
                unit.item.tArticle.savers.filter {
                    !it.articleDependencies.isNullOrEmpty() && it.bucketId != 1 && ((it.clubCard && z) || !it.clubCard)
                }
            for (saver in list2) {
                val list3 = saver.articleDependencies?.filter(map1::contains)
                val map2 = mutableMapOf<String, TArticle>()
                map.forEach {
                    if (list3?.contains(it.key) == true) {
                        map2[it.key] = it.value
                    }
                }
                val article = map2.entries.firstOrNull()?.value
                val saver1 =
                    article?.savers?.firstOrNull { it.promotionNumber == saver.promotionNumber }
                if (saver1 != null) {
                    val thresholdQty = saver1.thresholdQty
                    val i = (list3?.sumBy { map1[it] ?: 0 } ?: 0) / thresholdQty
                    val min = min(getQuantity(unit.item), i)
                    if (min > 0) {
                        var i2 = thresholdQty * min
                        list3?.forEach {
                            map1[it]?.let { value ->
                                val min2 = min(value, i2)
                                map1[it] = value - min2
                                i2 -= min2
                            }
                        }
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

    protected abstract fun isEligible(saver: TSaver): Boolean

    private fun applyThresholdDiscounts(list: ArrayList<ComputationUnit>, z: Boolean) {
        val list1 = arrayListOf<TSaver>()
        list.forEach {
            list1.addAll(it.item.tArticle.savers.filter(::isEligible))
        }
        val map = mutableMapOf<Int?, MutableList<TSaver>>()
        list1.forEach {
            map.getOrPut(it.promotionNumber, { mutableListOf() }).add(it)
        }
        map.values.forEach {
            val saver = it.first()
            if (saver.clubCard && !z) {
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
        i: Int
    ) {
        val rewardType = discount.rewardType
        val reward = discount.reward
        var remainder = 0;
        when (rewardType) {
            1 -> {

                unitsWithThisSaver.forEach { unit ->
                    val count = remainder + getQuantity(unit.item)

                    val factor = count / i

                    unit.priceData.afterDiscount = unit.priceData.afterDiscount - factor * reward
                    remainder = count % i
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
                    val factor = count / i
                    val newRemainder = count % i

                    if (factor > 0) {
                        val rewardX = computeReward(
                            (factor * i - remainder) * unit.priceData.priceForItem + remainderValue,
                            2,
                            reward
                        )
                        unit.priceData.afterDiscount = clampPrice(unit.priceData.afterDiscount - rewardX)
                        unit.priceData.activatedDiscounts.add(discount)
                    }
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
        var sum = 0.0
        when (rewardType) {
            1 -> {
                var remainderValue = 0.0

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

    abstract fun clampPrice(x: Double): Double

    private fun applyDiscountRules(
        list: ArrayList<ComputationUnit>,
        list1: ArrayList<ComputationUnit>,
        currency: String
    ) {

        val finalItems = arrayListOf<TItemViewModel>().also { finalItems ->
            finalItems.addAll(list1.map { it.item })
        }

        // reset prices
        list.map { it.item }.forEach { model ->
            model.priceForItem.set(0.0)
            model.finalPrice.set(0.0)
            model.totalPriceString.set(formatWithCurrency(0.0, currency, storeRegion))
            model.discount.set(0.0)
            model.discountString.set(formatWithCurrency(0.0, currency, storeRegion))
        }

        val barcodeCount = countItemsByBarcode(list1)

        for (unit in list) {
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

                    val groupSum = list1.filter { unitToCheckDep ->
                        (departmentDependencies!!.contains(unitToCheckDep.item.tArticle.departmentId.toLong()) || departmentDependencies.contains(
                            unitToCheckDep.item.tArticle.subDepId.toLong()
                        ))
                    }.sumByDouble { unitToCheckDep -> unitToCheckDep.priceData.afterDiscount }
                    val groupCount = finalItems.filter { departmentEligible ->
                        departmentDependencies!!.contains(departmentEligible.tArticle.departmentId.toLong())
                    }.sumBy { getQuantity(it) }

                    if (conditionSaver == null) {
                        continue
                    }

                    if (conditionSaver.thresholdValue <= 0.0 && conditionSaver.thresholdQty <= 0) {
                        continue
                    }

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
                            val errorItem =
                                saver.articleDependencies?.firstOrNull { barcodeCount.contains(it) }
                            if (errorItem != null) {
                                barcodeCount[errorItem] = barcodeCount[errorItem]!! - 1
                                if (barcodeCount[errorItem]!! <= 0) {
                                    barcodeCount.remove(errorItem)
                                }
                                val checkItem =
                                    finalItems.firstOrNull { it.tArticle.articleKey == errorItem }
                                activateCoupon(unit, finalItems, checkItem)
                            }
                        }
                    }
                }
            }
        }
    }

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

    private fun applyPromotions(list: ArrayList<ComputationUnit>, z: Boolean) {
        val map = countItemsByBarcode(list)
        val list1 = arrayListOf<TSaver>()
        list.forEach {
            list1.addAll(it.item.tArticle.savers)
        }
        val map1 = mutableMapOf<Int?, MutableList<TSaver>>()
        list1.forEach {
            map1.getOrPut(it.promotionNumber, { mutableListOf() }).add(it)
        }
        map1.values.forEach {
            if (isComputableInNewStyle(list, it)) {
                logDebug("promotion allowed to be computed in the new style: ${it.firstOrNull()?.promotionNumber}")
                if (meetsThresholds(list, z, it)) {
                    applyPromotion(list, z, it, map)
                }
            } else {
                logDebug("promotion NOT allowed to be computed in the new style: ${it.firstOrNull()?.promotionNumber}")
            }
        }
    }

    private fun meetsThresholds(
        list: ArrayList<ComputationUnit>,
        z: Boolean,
        list1: List<TSaver>
    ): Boolean {
        val number = list1.firstOrNull()?.promotionNumber ?: return false
        list1.forEach {
            if (it.clubCard && !z) {
                logDebug("clubcard required, promotion $number rejected")
                return false
            }
            if (it.thresholdValue > 0 || it.thresholdQty > 0) {
                val list2 = list.filter { i ->
                    it.articleDependencies?.contains(i.item.tArticle.articleKey) == true
                }
                val list3 = list.filter { i ->
                    it.departmentDependencies?.contains(i.item.tArticle.departmentId.toLong()) == true
                }
                val list4 = arrayListOf<ComputationUnit>()
                list4.addAll(list2.union(list3).toList())
                if (it.thresholdQty > 0) {
                    val sum = list4.map { i -> getQuantity(i.item) }.sum()
                    if (sum < it.thresholdQty) {
                        logDebug("threshold quantity not reached, promotion $number rejected")
                        return false
                    }
                }
                if (it.thresholdValue > 0) {
                    val sum = list4.sumByDouble { i -> i.priceData.afterDiscount }
                    if (sum < it.thresholdValue) {
                        logDebug("threshold value not reached, promotion $number rejected")
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun isComputableInNewStyle(
        list: ArrayList<ComputationUnit>,
        list1: List<TSaver>
    ): Boolean {
        val number = list1.firstOrNull()?.promotionNumber ?: return false
        val hasDependencies = list1.any { it.departmentDependencies.isNullOrEmpty().not() }
        if (!hasDependencies) {
            return false
        }

        // if the promotionNumber is used in a coupon, we do not compute it in the new style
        if (list.any { isSpecialArticle(it.item.tArticle) && it.item.tArticle.savers.any { it.promotionNumber == number } }) {
            return false
        }
        return true
    }

    override fun calculateTotal(items: ArrayList<TItemViewModel>, z: Boolean): Double {
        this.employeeDiscount = z && isDiscountApplicable(items)
        val memberCardValid = storeRegion.isMembercardValid(settings.getClubcard(storeRegion))
        logDebug("employee discount $employeeDiscount")
        val map = hashMapOf<String, TArticle>().also { map ->
            items.forEach { map[it.itemId] = it.tArticle }
        }
        val list = ArrayList(
            items.map { ComputationUnit(it, calculatePrice(it)) }
        )
        val list1 = ArrayList(list.filter { isSpecialArticle(it.item.tArticle) })
        applyPromotions(list, memberCardValid)
        applyThresholdDiscounts(list, memberCardValid)
        applyArticleDiscounts(list, map, memberCardValid)
        applyDiscountRules(list1, list, currency)
        if (useDiffPrice) {
            list.forEach {
                updateDiffPrices(it.item, it.priceData)
            }
        } else {
            list.forEach {
                updateItemPrices(it.item, it.priceData)
            }
        }
        val sumByDouble =
            if (useDiffPrice) items.map { it.diffPrice.get() }.sum() else items.map { it.finalPrice.get() }.sum()

        return if (employeeDiscount) {
            sumByDouble - items.filter { it.tArticle.points == null }
                .map { if (useDiffPrice) it.diffPrice.get() else it.finalPrice.get() }.sum() * 0.1
        } else {
            sumByDouble
        }
    }

    protected fun getQuantity(item: TItemViewModel) =
        if (useDiffPrice && item.diffCount.get() != -1) item.diffCount.get() else item.count.get()

    protected fun isUsingDiffPrice() = useDiffPrice

    private val storeRegion = findByBranchId(branchId)
    protected fun hasDependencies(saver: TSaver): Boolean {
        val group = saver.articleDependencies
        val branch = saver.departmentDependencies
        if (group.isNullOrEmpty() && branch.isNullOrEmpty()) {
            return false
        }
        return true
    }

    private var employeeDiscount: Boolean = false
    open fun calculatePrice(item: TItemViewModel): PriceData {
        val ret = PriceData()
        item.activeDiscounts.clear()
        item.inactiveDiscounts.clear()
        val z = storeRegion.isMembercardValid(settings.getClubcard(storeRegion))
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
            item.tArticle.savers.clear()
            regularDiscountPrice = 0.0
            noDiscountPrice = 0.0
        }
        val regularDiscounts = item.tArticle.savers.filterNot {
            hasDependencies(it)
        }.filter {
            it.rewardType == 2 && it.thresholdQty == 0 && it.thresholdValue == 0.0
        }

        var r = 0.0
        regularDiscounts.forEach {
            if (!it.clubCard || z) {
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
        if (getQuantity(item) == 0) ret.afterDiscount = 0.0
        return ret
    }

    open fun updateItemPrices(item: TItemViewModel, priceData: PriceData) {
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
        item.inactiveDiscounts.addAll(item.tArticle.savers.filter {
            !item.activeDiscounts.any { o -> it.promotionNumber == o.promotionNumber } &&
                    (it.articleDependencies.isNullOrEmpty() || it.bucketId == 2) })

        item.updateDiscountLists()
    }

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

    override fun isDiscountApplicable(items: ArrayList<TItemViewModel>): Boolean {
        val filter = items.filter { it.tArticle.articleType == ArticleType.EMPLOYEE_CODE }
        return filter.isNotEmpty() && settings.getClubcard(storeRegion) != ""
    }
}
