/*
 * Saves and restores StartShoppingActivity's qrDone flag and shopDisplayName in the Bundle under
 * fixed keys, through an InjectionHelper with no custom bundlers. It extends Injector.Object
 * directly, so unlike the shopping client saver no parent state is chained first.
 */
package org.rennodor.scanshop

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

/**
 * State for [org.rennodor.scanshop.StartShoppingActivity].
 */
open class `StartShoppingActivity$$StateSaver`<T: StartShoppingActivity> : Injector.Object<T>() {
    override fun restore(activity: T, buffer: Bundle) {
        // The keys must match those written in save; restore takes a non-null Bundle.
        activity.qrDone = HELPER.getBoolean(buffer, "QrDone")
        activity.shopDisplayName = HELPER.getString(buffer, "ShopDisplayName")
    }

    override fun save(activity: T, buffer: Bundle) {
        HELPER.putBoolean(buffer, "QrDone", activity.qrDone)
        HELPER.putString(buffer, "ShopDisplayName", activity.shopDisplayName)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
        private val HELPER = InjectionHelper("org.rennodor.scanshop.StartShoppingActivity\$\$StateSaver", BUNDLERS)
    }
}
