package org.rennodor.scanshop

import org.rennodor.scanshop.checkout.RescanBaseActivity

/** Rescan screen of this app: a rescan that ends with a diff continues on the diff screen. */
class RescanActivity : RescanBaseActivity() {

    /**
     * RescanBaseActivity starts this class when the rescan ends with a diff.
     */
    override val resultClass: Class<*> = DiffActivity::class.java
}
