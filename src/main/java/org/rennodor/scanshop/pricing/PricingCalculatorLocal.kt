/*
 * Applies saver discounts to computation units on top of PricingCalculatorBase, lowering
 * priceData.afterDiscount and recording each applied saver in activatedDiscounts. Reward types 1
 * and 2 go to the base class, while types 7 and 8 work on single items, using packSizeOf to split
 * price-tag packs.
 */
package org.rennodor.scanshop.pricing

import form.ncore.runtime.logMessage
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TSaver
import org.rennodor.scanshop.settings.TSettingsClient
import kotlin.math.abs

class PricingCalculatorLocal(
		settings: TSettingsClient,
		currency: String,
		branchId: String,
		useDiffPrice: Boolean
									 ) : PricingCalculatorBase(settings, currency, branchId, useDiffPrice)
{
	internal fun packSizeOf(
			model: TItemViewModel
						   ): Int
	{
		// A price-tag article with weight below -1000 counts as a pack, so weight -1006 gives pack
		// size 6, and anything else gives 1.
		return if(model.tArticle.articleType == ArticleType.PRICE_TAG && model.tArticle
				.weight < -1000
		)
		{
			abs(model.tArticle.weight - -1000)
		}
		else 1
	}

	override fun applyQuantityDiscount(
			discount: TSaver,
			unitsWithThisSaver: List<ComputationUnit>,
			thresholdQty: Int
									  )
	{
		val rewardType = discount.rewardType
		val reward = discount.reward
		when(rewardType)
		{
			1, 2 -> super.applyQuantityDiscount(
					discount, unitsWithThisSaver, thresholdQty
																					 )
			7 ->
			{
				// This counts the single items in a unit: the diff count when diff pricing is on
				// and the diff count is set, otherwise the count, times the pack size.
				val getArticleCountPacked = { item: TItemViewModel ->
					val packSize = packSizeOf(item)
					(if(isUsingDiffPrice() && item.diffCount.get() != -1) item.diffCount else item.count).get() * packSize
				}

				fun computeDiscountType7(
						unitsWithSaver: List<ComputationUnit>
								)
				{
					var sum = 0
					for(unit in unitsWithSaver)
					{
						sum += getArticleCountPacked(unit.item)
					}

					if(sum >= thresholdQty)
					{
						logMessage("Activate RWRD_TYPE=$rewardType")

						// Each full threshold earns one round that takes one single item's price
						// off. With threshold 3 and 7 packed items, that makes two rounds.
						val rounds = sum / thresholdQty
						if(rounds > 0)
						{
							for(round in 1..rounds)
							{
								var bestUnit: ComputationUnit? = null
								for(unit in unitsWithSaver)
								{
									val quantity: Int = getQuantity(unit.item)
									val euqalDiscounts = unit.priceData.activatedDiscounts.filter { it == discount }
									// A unit stays a candidate while this saver has been activated
									// on it fewer times than its quantity.
									val eligible: Boolean = (quantity - euqalDiscounts.size) <= 0

									val usedPriceOfBestUnit =
											bestUnit?.let {
												val packSize = packSizeOf(it.item)
												it.priceData.priceForItem / packSize
											} ?: Double.MAX_VALUE
									val currentPriceForEachItem =
											unit.priceData.priceForItem / packSizeOf(unit.item)


									// This picks the candidate with the lowest per-single-item
									// price, and because of <= a tie goes to the later unit.
									if(!eligible && currentPriceForEachItem <= usedPriceOfBestUnit)
									{
										bestUnit = unit
									}
								}
								bestUnit?.let {
									it.priceData.afterDiscount -= it.priceData.priceForItem / packSizeOf(
											it.item
																					)
									it.priceData.activatedDiscounts.add(discount)
								}
							}
						}
					}
				}

				computeDiscountType7(unitsWithThisSaver)		}
			8 ->
			{
				logMessage("Activate RWRD_TYPE=$rewardType")
				val groupedByPackSize =
						unitsWithThisSaver.groupBy { packSizeOf(it.item) }
				// The largest packs are counted first, and leftover single items carry into the
				// next unit.
				val sortedByPackSizeDescending = groupedByPackSize.toSortedMap(compareByDescending<Int> { it })
				var leftOverQty = 0
				for((packSize, units) in sortedByPackSizeDescending)
				{
					for(eachItem in units)
					{
						val qty = getQuantity(eachItem.item)

						// (packSize * qty) is the number of single items of this unit

						val temp = (leftOverQty + packSize * qty)
						// With threshold 3, pack size 2 and quantity 2, temp is 4, which gives one
						// bundle with 1 left over.
						val packNeeded = temp / thresholdQty
						leftOverQty = temp % thresholdQty

						if(packNeeded > 0)
						{
							// price of a single item of the pack
							val completePrice = eachItem.priceData.priceForItem / packSize
							// The reward is the price of a full bundle, so a per-item price of 2.0
							// with threshold 3 and reward 5.0 takes 1.0 off per bundle.
							val totalQualifiedPrices =
									packNeeded * ((completePrice * thresholdQty) - reward)
							eachItem.priceData.afterDiscount -= totalQualifiedPrices
							eachItem.priceData.activatedDiscounts.add(discount)
						}
					}
				}
			}
		}
	}

	override fun computeReward(
			discountPriceForItem: Double,
			discountType: Int,
			reward: Double
							  ): Double
	{
		var finalDiscountPrice = discountPriceForItem
		// Type 2 scales the price by reward percent, type 1 replaces it with reward, type 7 keeps
		// it, and any other type yields 0.0.
		when(discountType)
		{
			2 -> finalDiscountPrice *= reward / 100
			1 -> finalDiscountPrice = reward
			7 ->
			{
			}
			else ->
			{
				logMessage("INVALID REWARD TYPE $discountType")
				finalDiscountPrice = 0.0
			}
		}
		return finalDiscountPrice
	}

	override fun isEligible(
			discount: TSaver
						   ): Boolean
	{
		// Every saver needs no dependencies. Type 1 needs nothing more, while types 2, 7 and 8
		// also need a positive threshold quantity or value.
		return (
				!hasDependencies(discount) &&
						(
								discount.rewardType == 1 ||
										(
												discount.rewardType == 2 &&
														(
																discount.thresholdQty > 0 ||
																		discount.thresholdValue > 0.0
																)
												) ||
										(
												discount.rewardType == 7 &&
														(
																discount.thresholdQty > 0 ||
																		discount.thresholdValue > 0.0
																)
												) ||
										(
												discount.rewardType == 8 &&
														(
																discount.thresholdQty > 0 ||
																		discount.thresholdValue > 0.0
																)
												)
								)
				)
	}

	override fun clampPrice(
			price: Double
						   ): Double
	{
		// This rounds to cents, so 1.236 becomes 1.24.
		return Math.round(price * 100) / 100.0
	}
}
