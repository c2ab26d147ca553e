/*
 * Saves and restores the @State field cameraAction of ShoppingClientActivity in the Bundle, after
 * first letting the ShoppingBaseActivity saver handle the parent's state in both directions.
 */
package org.rennodor.scanshop

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import org.rennodor.scanshop.shopping.`ShoppingBaseActivity$$StateSaver`
import java.util.HashMap

open class `ShoppingClientActivity$$StateSaver`<T: ShoppingClientActivity> : `ShoppingBaseActivity$$StateSaver`<T>() {
    override fun restore(activity: T, buffer: Bundle?) {
        super.restore(activity, buffer)

        // The "CameraAction" key must match the one written in save, or the pending camera action
        // is lost when the activity is recreated.
        activity.cameraAction = HELPER.getInt(buffer, "CameraAction");
    }

    override fun save(activity: T, buffer: Bundle) {
        super.save(activity, buffer)

        HELPER.putInt(buffer, "CameraAction", activity.cameraAction)
    }

    companion object {
        private val BUNDLERS: MutableMap<String, Bundler<*>> = HashMap()
        private val HELPER = InjectionHelper("org.rennodor.scanshop.ShoppingClientActivity\$\$StateSaver", BUNDLERS)
    }
}
