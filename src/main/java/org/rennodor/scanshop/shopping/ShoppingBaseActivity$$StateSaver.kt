/*
 * Saves and restores a ShoppingBaseActivity's itemStorage as a Parcelable stored under the key
 * "ItemStorage". It works through the android-state library's InjectionHelper. save writes the
 * current value into the Bundle, and restore reads it back into the target.
 */
package org.rennodor.scanshop.shopping

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

open class `ShoppingBaseActivity$$StateSaver`<T : ShoppingBaseActivity> : Injector.Object<T>() {
    companion object {
        private val BUNDLERS = HashMap<String, Bundler<*>>()

        private val HELPER = InjectionHelper(
            "org.rennodor.scanshop.shopping.ShoppingBaseActivity\$\$StateSaver",
            BUNDLERS
        )
    }

    override fun restore(target: T, state: Bundle?) {
        target.itemStorage = HELPER.getParcelable(state, "ItemStorage")
    }

    override fun save(target: T, state: Bundle) {
        HELPER.putParcelable(state, "ItemStorage", target.itemStorage)
    }
}
