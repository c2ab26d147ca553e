/*
 * Saves and restores the activity's shoppingItems list in a Bundle under the key "ShoppingItems",
 * passing the parcelable list handling to one shared InjectionHelper. Both methods dereference
 * target with !!, so a null target throws.
 */
package org.rennodor.scanshop.checkout

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

public class `RescanBaseActivity$$StateSaver`<T : RescanBaseActivity> : Injector.Object<T>() {

    override fun restore(target: T?, source: Bundle?) {
        target!!.shoppingItems = HELPER.getParcelableArrayList(source, "ShoppingItems")
    }

    override fun save(target: T?, destination: Bundle?) {
        HELPER.putParcelableArrayList(destination, "ShoppingItems", target!!.shoppingItems)
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()

        /**
         * The helper is built once per class, and its bundler map stays empty.
         */
        private val HELPER = InjectionHelper("org.rennodor.scanshop.checkout.RescanBaseActivity\$\$StateSaver", BUNDLERS);
    }

}
