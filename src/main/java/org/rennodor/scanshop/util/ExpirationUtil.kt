/*
 * Watches a session's expiration time and, once it has passed while the app is in the foreground,
 * shows a non-cancelable dialog with a countdown. Postponing extends the session and resumes
 * polling. When the countdown runs out, either the shopping interface handles the end, or the
 * session is flushed, deleted and cleared, the start activity is opened if the app is in the
 * foreground, and the activity finishes. scheduleCheck shows the dialog at once or posts a check
 * for 60 seconds later, with checkScheduled preventing duplicate posts. cancelCheck drops a
 * pending check, and stopTimers closes the dialog and countdown. session must be non-null whenever
 * a check runs.
 */
package org.rennodor.scanshop.util

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import form.ncore.runtime.NCISSApplication
import java.util.Date
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.NCIShoppingInterface

class ExpirationUtil(
	val context: Context,

	var session: TSession?,
	private val shoppingInterface: NCIShoppingInterface?,

	private val application: Application,
	private val activity: NCBaseActivity,
	private val expirationDialogInteface: ExpirationDialogInteface
	)
{
	private val checkIntervalMs: Long = 60000
	/**
	 * The retention-days value times 1000 ms; for example, 30 gives a 30-second countdown.
	 */
	private val countdownMs: Long = TStaticConfiguration.getRetentionDays().toLong() * 1000

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so checks run there.
	 */
	private val handler = Handler()
	private var checkScheduled = false

	private var timer: CountDownTimer? = null
	private var dialog: AlertDialog? = null

	private fun checkExpiration() {
		// Cleared first so that scheduleCheck in the else branch is not blocked by its own guard.
		checkScheduled = false
		val now = Date()
		if (now.after(session!!.expiration.time)
			&& activity.isAppInForeground()
		) {
			dialog = showDialog()
		} else {
			scheduleCheck()
		}
	}

	private fun showDialog(): AlertDialog {
		// Dismisses any earlier dialog so that only one is ever showing.
		if (dialog?.isShowing ?: false) {
			dialog?.dismiss()
		}

		expirationDialogInteface.onExtend()
		val builder = AlertDialog.Builder(context)
		val dialog = builder
			.setTitle(session?.shopName)
			.setMessage(context.getString(R.string.expiration_msg, countdownMs / 1000))
			.setCancelable(false)
			.setPositiveButton(
				context.getString(R.string.expiration_postpone)
			) { _: DialogInterface?, _: Int ->
				if (session != null) {
					session!!.postponeExpiration()
				}
				if (timer != null) {
					timer!!.cancel()
				}

				expirationDialogInteface.onExpired()
				scheduleCheck()
			}
			.create()
		// bottom-aligned dialog without a dimmed background
		if ("clientAndroidMalaysia" == "pistol") {
			val w = dialog.window
			var lp = w?.attributes
			if (lp != null) {
				lp.gravity = Gravity.BOTTOM
				lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
				w?.attributes = lp
			}
		}
		dialog.show()

		// Ticks once per second and rewrites the message with the remaining whole seconds. It
		// replaces the timer field so that stopTimers cancels this countdown.
		this.timer = object : CountDownTimer(countdownMs, 1000) {
			override fun onTick(millisUntilFinished: Long) {
				dialog.setMessage(
					context.getString(R.string.expiration_msg, millisUntilFinished / 1000)
				)
			}

			override fun onFinish() {
				expirationDialogInteface.onExpired()
				dialog.dismiss()
				if (shoppingInterface != null) {
					shoppingInterface.onShoppingAction()
				} else {
					session?.flush()
					session?.storageFile?.delete()
					session = null
					if (activity.isAppInForeground()) {
						val tAppApplication: java.lang.Class<*> = (application as NCISSApplication)
							.getStartActivityClass(TSettingsClient.nonEmptyClubcards.isEmpty())
						val intent: Intent =
							Intent(context, tAppApplication)
						context.startActivity(intent)
					}
					activity.finish()
				}
			}
		}
		this.timer!!.start()
		return dialog
	}

	fun stopTimers() {
		if (dialog?.isShowing ?: false) {
			dialog?.dismiss()
		}
		if (timer != null) {
			timer!!.cancel()
		}
	}

	fun cancelCheck() {
		if (!checkScheduled) {
			return
		}

		checkScheduled = false
		handler.removeCallbacks(checkRunnable)
	}

	fun scheduleCheck() {
		if (checkScheduled) {
			return
		}

		val now = Date()
		if (now.after(session!!.expiration.time)
			&& activity.isAppInForeground()
		) {
			dialog = showDialog()
		} else {
			checkScheduled = true
			handler.postDelayed(checkRunnable, checkIntervalMs)
		}
	}

	/**
	 * Initialized during construction, so it is ready before any method that posts or removes it
	 * can be called.
	 */
	private val checkRunnable = Runnable { checkExpiration() }
}
