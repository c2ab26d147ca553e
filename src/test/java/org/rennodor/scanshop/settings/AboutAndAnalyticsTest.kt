/*
 * Checks the analytics consent screen and the about screen's legal pages by comparing WebView
 * content with the app's raw resources. raw reads a resource under a chosen locale. page waits for
 * the HTML most recently passed to loadDataWithBaseURL, optionally waiting until it differs from a
 * previous page. The consent choice is read back from TSettingsClient after each button, and the
 * terms page's language menu is exercised to see the content switch.
 */
package org.rennodor.scanshop.settings

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.waitFor

/** Analytics consent and the about screen with its legal texts, as Settings opens them. */
@RunWith(RobolectricTestRunner::class)
class AboutAndAnalyticsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a context with a copy of the current configuration set to the given locale, so the
     * locale-specific raw resource is read. The bytes are decoded with the platform default
     * charset.
     */
    private fun raw(id: Int, locale: String = "en") = context.createConfigurationContext(
        android.content.res.Configuration(context.resources.configuration).apply { setLocale(java.util.Locale(locale)) })
        .resources.openRawResource(id).use { String(it.readBytes()) }

    /**
     * Returns only non-null data that differs from after. Passing the previous page makes this
     * wait for a new load instead of returning the old one.
     */
    private fun page(activity: Activity, id: Int, after: String? = null): String =
        waitFor { shadowOf(activity.findViewById<WebView>(id)).lastLoadDataWithBaseURL?.data?.takeIf { it != after } }

    @Test
    fun analyticsChoiceIsStoredAndThePolicyLinkOpensThePrivacyPolicy() {
        val activity = Robolectric.buildActivity(AnalyticsActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.analytics_webview)
        // Checked with startsWith: the shown page begins with the analytics text and may have more
        // after it.
        assertTrue(page(activity, R.id.analytics_webview).startsWith(raw(R.raw.analytics)))
        // Calls the WebView's client as if a privacy link had been tapped.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://shop-server.example/privacy")
        // Idling the main looper lets any posted work run before the started activity is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Declining stores false and finishes the screen.
        activity.findViewById<View>(R.id.analytics_button_decline).performClick()
        assertFalse(TSettingsClient.getDataCollection())
        assertTrue(activity.isFinishing)

        // A fresh activity, since the first one is finishing.
        val again = Robolectric.buildActivity(AnalyticsActivity::class.java).setup().get()
        again.findViewById<View>(R.id.analytics_button_accept).performClick()
        assertTrue(TSettingsClient.getDataCollection())
    }

    @Test
    fun aboutOpensTheLegalTextsWhichShowTheirPagesWithTheLanguageSwitch() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The about screen's preferences are reached through its fragment, found by the tag
        // "about".
        val fragment = about.supportFragmentManager.findFragmentByTag("about") as AboutFragment
        fragment.findPreference<Preference>("tos")!!.performClick()
        assertEquals(TermsOfServiceActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
        fragment.findPreference<Preference>("licenses")!!.performClick()
        assertEquals(ThirdPartyLicensesActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)

        val tos = Robolectric.buildActivity(TermsOfServiceActivity::class.java).setup().get()
        // With no switch yet, the terms page holds eula_my read under the en locale.
        val english = page(tos, R.id.about_webview_webview)
        assertEquals(raw(R.raw.eula_my), english)
        assertEquals(View.VISIBLE, tos.findViewById<View>(R.id.about_webview_locale_select).visibility)
        // The toolbar menu is read only after the main looper has idled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val menu = tos.findViewById<androidx.appcompat.widget.Toolbar>(R.id.about_webview_toolbar).menu
        assertEquals("Bahasa Malaysia", menu.getItem(0).title)
        // The item for the language already shown is hidden.
        assertFalse(menu.getItem(1).isVisible)   // English is showing
        // Triggers the menu item with id 0.
        menu.performIdentifierAction(0, 0)
        // The page is then expected to become eula_my read under the ms locale. english is passed
        // so the wait skips the old page.
        assertEquals(raw(R.raw.eula_my, "ms"), page(tos, R.id.about_webview_webview, english))

        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        assertEquals(raw(R.raw.privacy), page(privacy, R.id.about_webview_webview))

        val licenses = Robolectric.buildActivity(ThirdPartyLicensesActivity::class.java).setup().get()
        assertEquals(raw(R.raw.licenses), page(licenses, R.id.about_webview_webview))
        // The licenses page has no language switch.
        assertEquals(View.GONE, licenses.findViewById<View>(R.id.about_webview_locale_select).visibility)
    }
}
