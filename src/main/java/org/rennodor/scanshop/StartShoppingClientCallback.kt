/*
 * When invoked with the firstItem flag, writes the session path and that flag onto the given
 * intent. It starts a copy of the intent only when firstItem is true, and always finishes the
 * starting activity.
 */
package org.rennodor.scanshop

import android.content.Intent
import form.ncore.runtime.logInfo

class StartShoppingClientCallback (val storePath: String, val intent: Intent, val activity: StartShoppingActivity): (Boolean) -> Unit {
    override fun invoke(firstItem: Boolean) {
        logInfo("session path: $storePath");
        intent.putExtra("tsession", storePath);
        intent.putExtra("firstItem", firstItem)
        if(firstItem) {
            activity.startActivity(Intent(intent))
        }
        activity.finish()
    }
}
