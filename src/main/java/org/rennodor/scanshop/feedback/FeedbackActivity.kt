/*
 * Hosts the feedback survey as a full-screen activity: results are ignored and dismissal acts as a
 * back press. The companion holds the rating step. When the survey ends, it opens this app's store
 * listing unless the user opted out. It tries the market scheme first and falls back to the Play
 * Store web page.
 */
package org.rennodor.scanshop.feedback

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.settings.TSettingsClient

class FeedbackActivity : NCBaseActivity(), FeedbackInterface {
  override fun onFeedbackResult(shouldSwipeDown: Boolean) {}

  override fun onFeedbackDismissed() {
    onBackPressed()
  }

  companion object {
    fun openInMarket(context: Context) {
      val uri = Uri.parse("market://details?id=" + context.packageName)
      val goToMarket = Intent(Intent.ACTION_VIEW, uri)
      // NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
      // opens it in its own task.
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
          or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
      try {
        context.startActivity(goToMarket)
      } catch (e: ActivityNotFoundException) {
        // Reached when no installed app handles market URIs.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)))
      }

    }

    // the survey's last answer: ask for a rating in the store unless the user opted out
    fun onSurveyFinished(activity: Activity) {
      if (!TSettingsClient.getRateAppDontShowAgain()) openInMarket(activity)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_feedback)
  }

}
