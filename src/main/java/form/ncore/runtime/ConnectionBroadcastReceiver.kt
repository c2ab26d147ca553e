/*
 * Turns pistol broadcasts into connection callbacks. onReceive accepts only intents whose action
 * equals the pistol action, then maps the "action" extra "ncunlocked" to onConnected and
 * "nclocked" to onDisconnected. Any other or missing extra triggers neither callback.
 */
package form.ncore.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ConnectionBroadcastReceiver(private val listener: ConnectionEventListener) : BroadcastReceiver() {

    private val logTag = "PistolBroadcastReceiver"

    companion object {
        private const val pistolAction: String = "form.ncore.zebra.pistol"
        private const val unlockedAction: String = "ncunlocked"
        private const val lockedAction: String = "nclocked"

        /**
         * Returns the private pistol action string, the only intent action onReceive handles.
         */
        fun getPistolAction(): String {
            return pistolAction
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != pistolAction) return
        val action = intent.getStringExtra("action")
        if (action == unlockedAction) {
            listener.onConnected()
        } else if (action == lockedAction) {
            listener.onDisconnected()
        }
    }

}
