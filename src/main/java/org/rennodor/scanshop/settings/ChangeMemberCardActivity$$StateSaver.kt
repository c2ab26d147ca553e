/*
 * Saves logEvents of a ChangeMemberCardActivity into a Bundle under the key "LogEvents" and reads
 * it back, so the event log survives the activity being recreated.
 */
package org.rennodor.scanshop.settings

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import org.rennodor.scanshop.events.ClubcardEvent

class `ChangeMemberCardActivity$$StateSaver`<T : ChangeMemberCardActivity> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle) {
        // The cast is unchecked; the stored value must be the serializable list that save wrote
        // under the same key.
        target.logEvents = HELPER.getSerializable(state, "LogEvents") as ArrayList<ClubcardEvent>
    }

    override fun save(target: T, state: Bundle) {
        HELPER.putSerializable(state, "LogEvents", target.logEvents)
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()
        private val HELPER: InjectionHelper = InjectionHelper("org.rennodor.scanshop.settings.ChangeMemberCardActivity\$\$StateSaver", BUNDLERS)
    }
}
