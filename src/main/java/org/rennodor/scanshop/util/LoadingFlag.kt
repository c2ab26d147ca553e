/*
 * A boolean that starts false; each registered activity observer shows or hides its waiting
 * indicator when the value changes.
 */
package org.rennodor.scanshop.util

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableBoolean

class LoadingFlag: ObservableBoolean(false) {

	fun addActivityObserver(activity: AppCompatActivity) {
		addOnPropertyChangedCallback(LoadingFlagObserver(activity))
	}
}
