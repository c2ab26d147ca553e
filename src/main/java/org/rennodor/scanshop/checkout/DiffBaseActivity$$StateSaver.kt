/*
 * Saves and restores DiffBaseActivity's shoppingList in a Bundle through the Evernote state
 * library. The value is written and read under the same "ShoppingList" key, and
 * ShoppingListBundler, registered for that key, does the conversion.
 */
package org.rennodor.scanshop.checkout

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

import org.rennodor.scanshop.util.ShoppingListBundler

open class `DiffBaseActivity$$StateSaver`<T : DiffBaseActivity> : Injector.Object<T>() {

    companion object {
        private val bundlers = HashMap<String, Bundler<*>>()

        /**
         * The helper gets this class's fully qualified name and the shared bundler map, which is
         * why the map is filled before any save or restore.
         */
        private val helper = InjectionHelper("org.rennodor.scanshop.checkout.DiffBaseActivity\$\$StateSaver", bundlers)

        /**
         * Runs once when the companion is first used, so the bundler for "ShoppingList" exists
         * before the first save or restore.
         */
        init {
            bundlers["ShoppingList"] = ShoppingListBundler()
        }
    }

    override fun restore(target: T, source: Bundle) {
        target.shoppingList = helper.getWithBundler(source, "ShoppingList")
    }

    override fun save(target: T, dest: Bundle) {
        helper.putWithBundler(dest, "ShoppingList", target.shoppingList)
    }
}
