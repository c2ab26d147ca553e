/*
 * Predicate that is true for any saver with the same promotion number as the coupon saver. No
 * other field is compared.
 */
package org.rennodor.scanshop.pricing

import org.rennodor.scanshop.networking.TSaver

internal class SameCouponPromotionPredicate(val couponSaver: TSaver) : ((TSaver) -> Boolean)
{
	override operator fun invoke(
			saver: TSaver
					 ): Boolean
	{
		return saver.promotionNumber == couponSaver.promotionNumber
	}
}
