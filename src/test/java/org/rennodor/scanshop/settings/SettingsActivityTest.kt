/*
 * Opens SettingsActivity and works through its preferences: the member card entry, the analytics
 * and about entries, the fastPayment switch and the language list. For each click, the test checks
 * which screen was started, using the shadow's started-activity queue, and what TSettingsClient or
 * the preference holds afterwards. setUp stores an empty card for the Malaysian region before
 * every test. So only a test that stores a card of its own sees the fastPayment switch.
 */
package org.rennodor.scanshop.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import form.ncore.runtime.RegionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.events.ClubcardEvent
import org.rennodor.scanshop.fastpayment.FastPaymentSetupActivity
import org.rennodor.scanshop.my.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; with this empty card the first test's card entry shows the
     * no_clubcard summary.
     */
    @Before
    fun setUp() = TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, "")

    private fun open(intent: Intent = Intent(context, SettingsActivity::class.java)): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    /**
     * The preferences live in the fragment tagged "settings"; the cast fails the test if that tag
     * holds another fragment.
     */
    private fun SettingsActivity.fragment() = supportFragmentManager.findFragmentByTag("settings") as SettingsFragment

    /**
     * Class name of the next started activity not yet taken from the shadow's queue, or null when
     * its intent has no component; each call consumes one entry.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity.component?.className

    @Test
    fun settingsShowTheVersionAndOpenCardAnalyticsAndAboutScreens() {
        // The nc_token extra "T1" must reach the card screen's intent unchanged.
        val activity = open(Intent(context, SettingsActivity::class.java).putExtra("nc_token", "T1"))
        assertEquals("ScanShop version 1.0", activity.findViewById<TextView>(R.id.settings_version_text).text.toString())
        val fragment = activity.fragment()

        val card = fragment.findPreference<Preference>("clubcard")!!
        assertEquals(context.getString(R.string.no_clubcard), card.summary)
        card.performClick()
        val cardScreen = shadowOf(activity).nextStartedActivity
        assertEquals(ChangeMemberCardActivity::class.java.name, cardScreen.component?.className)
        assertEquals("T1", cardScreen.getStringExtra("nc_token"))
        // the card screen's log is handed on to the caller
        shadowOf(activity).receiveResult(cardScreen, Activity.RESULT_OK, Intent().putExtra("nc_clubcard_log_result", arrayListOf<ClubcardEvent>()))
        // The extra shows up in the settings screen's own result intent.
        assertTrue(shadowOf(activity).resultIntent.hasExtra("nc_clubcard_log_result"))

        val analytics = fragment.findPreference<SwitchPreferenceCompat>("dataCollection")!!
        analytics.performClick()
        assertEquals(AnalyticsActivity::class.java.name, activity.next())
        // The analytics switch opens AnalyticsActivity and is left checked.
        assertTrue(analytics.isChecked)

        fragment.findPreference<Preference>("about")!!.performClick()
        assertEquals(AboutActivity::class.java.name, activity.next())
        // With no stored card the fastPayment switch is hidden.
        assertFalse(fragment.findPreference<Preference>("fastPayment")!!.isVisible)
    }

    @Test
    fun storedCardIsMaskedAndFastPaymentNeedsSetupWhenNotYetAvailable() {
        TSettingsClient.setClubcard(RegionConfig.malaysiaRegion, "634000601234567890")
        TSettingsClient.setRecentClubcard(RegionConfig.malaysiaRegion)
        TSettingsClient.setOnlinePay(true)
        val activity = open()
        val fragment = activity.fragment()
        // The card 634000601234567890 is shown as XXX, then the four digits before the last
        // (6789), then the last digit 0 in brackets.
        assertEquals("XXX6789 (0)", fragment.findPreference<Preference>("clubcard")!!.summary)

        val fast = fragment.findPreference<SwitchPreferenceCompat>("fastPayment")!!
        assertTrue(fast.isVisible)
        fast.performClick()
        // While fast payment has not been set up, a click starts the setup screen instead of
        // checking the switch.
        assertEquals(FastPaymentSetupActivity::class.java.name, activity.next())
        assertFalse(fast.isChecked)

        // Once setFastPay(true) is stored, the switch toggles directly: the first click turns it
        // on, and the second turns it off in TSettingsClient as well.
        TSettingsClient.setFastPay(true)
        fast.performClick()
        assertTrue(fast.isChecked)
        fast.performClick()
        assertFalse(TSettingsClient.getFastPayment())
    }

    @Test
    fun aLanguageChangeRestartsTheSettings() {
        val activity = open()
        val language = activity.fragment().findPreference<ListPreference>("language")!!
        // Mirrors a user's pick: the change listener runs first and the value is stored only if it
        // accepts. The assertions expect the listener to finish the screen and start a new
        // SettingsActivity.
        if (language.callChangeListener("ms")) language.value = "ms"
        assertTrue(activity.isFinishing)
        assertEquals(SettingsActivity::class.java.name, activity.next())
    }
}
