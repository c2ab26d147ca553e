/*
 * Preference screen that reloads its hierarchy from XML on every resume and then sets summaries,
 * visibility and listeners again. Data collection changes are never stored directly; they open
 * AnalyticsActivity instead. Enabling fast payment is allowed only when fast pay is available, and
 * otherwise opens its setup screen. The clubcard row opens ChangeMemberCardActivity and passes on
 * the host's nc_token.
 */
package org.rennodor.scanshop.settings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.fastpayment.FastPaymentSetupActivity
import org.rennodor.scanshop.my.R

class SettingsFragment : PreferenceFragmentCompat() {
    private var settingsClient = TSettingsClient.instance
    private val handler = Handler()

    override
    fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }

    override
    fun onResume() {
        // Clearing and re-adding the screen drops the earlier preference objects, so every
        // listener and summary below has to be attached again on each resume.
        setPreferenceScreen(null)
        addPreferencesFromResource(R.xml.preferences)
        super.onResume()

        // With no card in any region, the summary shows the placeholder; otherwise it shows the
        // masked card of the recent region.
        if (settingsClient.nonEmptyClubcards.isEmpty()) {
            findPreference<Preference>("clubcard")?.setSummary(getString(R.string.no_clubcard))
        } else {
            findPreference<Preference>("clubcard")?.setSummary(TStaticConfiguration.memberCardPhone.maskCard(settingsClient.getClubcard(settingsClient.getRecentClubcard())))
        }

        findPreference<Preference>("dataCollection")?.setOnPreferenceChangeListener(dataCollectionChangeListener())

        // The fast-payment row is hidden when online pay is unavailable, and its change listener
        // is only attached when the row is shown.
        if (!settingsClient.isOnlinePayAvailable) {
            findPreference<Preference>("fastPayment")?.setVisible(false)
        } else {
            findPreference<Preference>("fastPayment")?.setVisible(true)
            findPreference<Preference>("fastPayment")?.setOnPreferenceChangeListener(fastPaymentChangeListener())
        }

        findPreference<Preference>("about")?.setOnPreferenceClickListener(aboutClickListener())

        findPreference<Preference>("clubcard")?.setOnPreferenceClickListener(clubcardClickListener())
    }

    private fun dataCollectionChangeListener() = Preference.OnPreferenceChangeListener { _, _ ->
        startActivity(Intent(activity, AnalyticsActivity::class.java))
        // Returning false keeps the stored value unchanged; the analytics screen handles the
        // choice.
        false
    }

    private fun fastPaymentChangeListener() = Preference.OnPreferenceChangeListener { _, newValue ->
        val isEnabled = newValue != false
        if (!isEnabled) {
            // Turning the switch off is also written through the settings client, and the change
            // is accepted.
            settingsClient.setFastPayment(false)
            return@OnPreferenceChangeListener true
        } else {
            if (settingsClient.isFastPayAvailable) {
                return@OnPreferenceChangeListener true
            } else {
                // When fast pay is not yet available, the switch stays off and the setup screen is
                // opened instead.
                startActivity(Intent(activity, FastPaymentSetupActivity::class.java))
                return@OnPreferenceChangeListener false
            }
        }
    }

    private fun aboutClickListener() = Preference.OnPreferenceClickListener {
        startActivity(Intent(activity, AboutActivity::class.java))
        true
    }

    private fun clubcardClickListener() = Preference.OnPreferenceClickListener {
        // Request code 0. The token is copied only when the hosting activity's intent has it.
        startActivityForResult(Intent(context, ChangeMemberCardActivity::class.java).apply {
            if (requireActivity().intent.hasExtra("nc_token")) putExtra("nc_token", requireActivity().intent.getStringExtra("nc_token"))
        }, 0)
        true
    }
}
