/*
 * Decodes wizard-response and configuration-state-response broadcasts into enum values and passes
 * them to whichever optional listener is set. Both responses carry the state as an enum ordinal in
 * the same extra. Intents with any other action are ignored, and an unset listener drops the
 * event.
 */
package form.ncore.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DeviceConfigurationBroadcastReceiver : BroadcastReceiver() {

    var configurationStateListener: ((configurationState: DeviceConfigurationState) -> Unit)? = null
    var stateListener: ((state: DeviceState, intent: Intent) -> Unit)? = null


    companion object {
        private const val wizardRequestAction: String = "form.ncore.zebra.wizard.request"
        private const val wizardResponseAction: String = "form.ncore.zebra.wizard.response"

        // Response extras
        private const val responseStateExtra = "form.ncore.zebra.wizard.response.state"

        // Request actions
        private const val configurationStateRequestAction = "form.ncore.zebra.configuration.state.request"

        // Response actions
        private const val configurationStateResponseAction = "form.ncore.zebra.wizard.configuration.state.response"

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == wizardResponseAction)
            // A missing extra defaults to Error's own ordinal, and an ordinal past the last
            // constant also yields Error through getOrElse. For example, 7 with only five
            // constants becomes Error.
            configurationStateListener?.invoke(DeviceConfigurationState.values().getOrElse(intent.getIntExtra(responseStateExtra, DeviceConfigurationState.Error.ordinal)) { DeviceConfigurationState.Error })
        else if (intent?.action == configurationStateResponseAction)
            // Unlike the wizard listener, this one also receives the raw intent, so further extras
            // stay readable.
            stateListener?.invoke(DeviceState.values().getOrElse(intent.getIntExtra(responseStateExtra, DeviceState.Error.ordinal)) { DeviceState.Error }, intent)
        else
            return
    }

}
