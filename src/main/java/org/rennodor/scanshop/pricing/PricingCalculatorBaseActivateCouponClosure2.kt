package org.rennodor.scanshop.pricing

import org.rennodor.scanshop.networking.TSaver

internal class PricingCalculatorBaseActivateCouponClosure2(val couponSaver: TSaver) : ((TSaver) -> Boolean)
{
	override operator fun invoke(
			p1: TSaver
					 ): Boolean
	{
		return p1.promotionNumber == couponSaver.promotionNumber
	}
}
