/*
 * Finishes the activity's affinity stack and opens the start activity the application picks from
 * whether nonEmptyClubcards is empty. If the application is not an NCISSApplication or gives no
 * class, nothing happens.
 */
package org.rennodor.scanshop.networking

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import form.ncore.runtime.NCISSApplication

internal class ReturnToStartActivityAction(
    private val activity: AppCompatActivity,
    private val client: TNetworkClientBase
) : () -> Unit {
    override fun invoke() {
        val nc = activity.application as? NCISSApplication
        val toStart = nc?.getStartActivityClass(client.settings.nonEmptyClubcards.isEmpty())
        if (toStart != null) {
            activity.finishAffinity()
            activity.startActivity(Intent(activity, toStart))
        }
    }
}
