/*
 * Matches any saver whose promotion number equals couponSaver's, which must be assigned before
 * invoking.
 */
package org.rennodor.scanshop.pricing

import org.rennodor.scanshop.networking.TSaver

internal class AssignedCouponPromotionPredicate : ((TSaver) -> Boolean)
{
	lateinit var couponSaver: TSaver

	override operator fun invoke(
			saver: TSaver
					 ): Boolean
	{
		return saver.promotionNumber == couponSaver.promotionNumber
	}
}
