/*
 * Turns each change of an ObservableBoolean into showing or hiding the activity's waiting
 * indicator, always running the UI call through runOnUiThread.
 */
package org.rennodor.scanshop.util

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean

class LoadingFlagObserver(private val activity: AppCompatActivity) : Observable.OnPropertyChangedCallback() {
	override fun onPropertyChanged(observable: Observable?, propertyId: Int) {
		// A null or non-boolean observable counts as false, which hides the indicator.
		val show: Boolean = (observable as? ObservableBoolean)?.get() ?: false
		val task: Runnable = if (show) Runnable { showWaiting() } else Runnable { hideWaiting() }
		activity.runOnUiThread(task)
	}

	private fun showWaiting() {
		activity.showWaitingIndicator()
	}

	private fun hideWaiting() {
		activity.hideWaitingIndicator()
	}
}
