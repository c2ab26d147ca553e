package org.rennodor.scanshop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test (its name keeps it out of the test run): the README's start command. With the
 * replacement shop server that ShopServerListener starts, it opens the manifest's launcher activity
 * in Robolectric, lets the app run, following the activities it starts, and prints the activity
 * showing and the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            // Each step builds a fresh activity from the intent that started it. The cast assumes
            // the intent's component is an Activity.
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = null
            // The app gets up to 100 looper passes to start another activity. If it starts none,
            // intent stays null, the outer loop ends, and the current activity is the one
            // reported.
            for (i in 0 until 100) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                intent = shadowOf(activity).nextStartedActivity ?: continue
                break
            }
        }
        // activity is never null here, because the launch intent starts at least one activity.
        println("Showing: ${activity!!::class.java.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        // An invisible view hides its whole subtree, so none of its texts are listed.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped. An empty label would only add empty lines to the output.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
