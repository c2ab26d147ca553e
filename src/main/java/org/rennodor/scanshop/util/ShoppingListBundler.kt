/*
 * Lets the state-saving library keep an observable list of item view models in a Bundle: put
 * stores it as a parcelable ArrayList, and get copies the stored items into a new
 * ObservableArrayList.
 */
package org.rennodor.scanshop.util

import android.os.Bundle
import androidx.databinding.ObservableArrayList
import com.evernote.android.state.Bundler
import org.rennodor.scanshop.events.TItemViewModel

class ShoppingListBundler : Bundler<ObservableArrayList<TItemViewModel>> {

    override fun put(key: String, value: ObservableArrayList<TItemViewModel>, bundle: Bundle) {
        bundle.putParcelableArrayList(key, value)
    }

    override fun get(key: String, bundle: Bundle): ObservableArrayList<TItemViewModel>? {
        // A missing key returns null, but a key holding null returns an empty observable list.
        if (bundle.containsKey(key)) {
            val list = bundle.getParcelableArrayList<TItemViewModel>(key)
            val observableList = ObservableArrayList<TItemViewModel>()
            list?.let { observableList.addAll(it) }
            return observableList
        }
        return null
    }
}
