package org.rennodor.scanshop.pricing

import org.rennodor.scanshop.networking.TSaver

internal class PricingCalculatorActivateCouponClosure2 : ((TSaver) -> Boolean)
{
	lateinit var couponSaver: TSaver

	override operator fun invoke(
			p1: TSaver
					 ): Boolean
	{
		return p1.promotionNumber == couponSaver.promotionNumber
	}
}
