package org.rennodor.scanshop

import org.rennodor.scanshop.shopping.NCShoppingUI
import org.rennodor.scanshop.shopping.TescoShoppingBaseActivity

/**
 * App specific configuration of the shopping screens.
 */
object TShoppingConfiguration {
    /** activity started with the rescan arguments after finishing the shopping */
    val firstItemActivity: Class<*> = RescanActivity::class.java

    fun getUI(): NCShoppingUI {
        return TescoShoppingBaseActivity()
    }

    fun getShoppingClass(): Class<*> {
        return RescanActivity::class.java
    }
}
