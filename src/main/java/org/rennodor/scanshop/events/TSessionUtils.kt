/*
 * Offers the user a choice between resuming a saved shopping session and discarding it. It uses an
 * alert dialog titled with the shop name read from the session file's header. Confirming hands the
 * file path to the target activity and closes the current one, while declining or cancelling
 * deletes the file. An optional timeout runs a once-per-second timer that rewrites the message as
 * a countdown and cancels the dialog when time runs out, which also deletes the file through the
 * cancel listener.
 */
package org.rennodor.scanshop.events

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import form.ncore.runtime.logError
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.rennodor.scanshop.my.R

object TSessionUtils {
    /**
     * builds a dialog that allows to choose between restoring a session and discarding it
     */
    fun restoreSessionDialog(sessionFile: String, activity: Activity,
        targetShoppingActivity: Class<*>,
        timeout: Long = -1,
        onRestore: (() -> Unit)? = null,
        onDiscard: (() -> Unit)? = null): AlertDialog? {

        // create session management dialog
        val dialogListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // Restore passes the session file path under the "tsession" extra and finishes
                // this activity before the optional callback runs.
                AlertDialog.BUTTON_POSITIVE -> {
                    Log.d("TSessionUtils", "restoring session")
                    val intent = Intent(activity, targetShoppingActivity)
                    intent.putExtra("tsession", sessionFile)
                    activity.startActivity(intent)
                    activity.finish()
                    onRestore?.invoke()
                }
                AlertDialog.BUTTON_NEGATIVE -> {
                    File(sessionFile).delete()
                    onDiscard?.invoke()
                }
            }
        }
        val builder = AlertDialog.Builder(activity)
        try {
            // Any exception while reading the header or building the dialog is caught below, so
            // the caller receives null instead of a dialog.
            val header: TSession = TSession.headerFromSerializable(File(sessionFile).absolutePath, activity.filesDir, activity)
            val dialog = builder
                    .setTitle(header.shopName)
                    .setMessage(R.string.continue_session_dialog)
                    .setOnCancelListener {
                        Log.d("TSessionUtils", "session restore dialog dismissed")
                        File(sessionFile).delete()
                    }
                    .setPositiveButton(R.string.yes, dialogListener)
                    .setNegativeButton(R.string.no, dialogListener)
                    .show()
            // A timeout of -1 means no countdown. The first tick fires immediately, so the
            // countdown text replaces the initial message at once.
            if (timeout != -1L) {
                // update countdown text, cancel the dialog once the timeout has passed
                val startTime = System.currentTimeMillis()
                val timer = Timer()
                // Button clicks and cancellation both dismiss the dialog, so this stops the timer
                // however the dialog closes.
                dialog.setOnDismissListener { timer.cancel() }
                // The handler binds to the calling thread's looper, so the countdown updates
                // posted from the timer thread run on that thread.
                val handler = Handler()
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        if (System.currentTimeMillis() > startTime + timeout) {
                            timer.cancel()
                            if (!activity.isFinishing) activity.runOnUiThread { dialog.cancel() }
                        } else {
                            handler.post {
                                dialog.setMessage(activity.getString(R.string
                                        .continue_session_dialog_countdown,
                                        Math.round(((startTime + timeout)
                                                -System.currentTimeMillis()) / 1000.toDouble())))
                            }
                        }
                    }
                }, 0, 1000)
            }
            return dialog
        } catch (e: Exception) {
            logError("showing session dialog was unsuccessful", e)
        }
        return null
    }
}
