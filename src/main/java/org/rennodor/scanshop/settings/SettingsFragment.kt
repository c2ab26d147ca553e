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
        U1(R.xml.preferences)
    }

    override
    fun S0() {
        j2(null)
        U1(R.xml.preferences)
        super.S0()

        if (settingsClient.nonEmptyClubcards.isEmpty()) {
            (c("clubcard") as? Preference)?.F0(Y(R.string.no_clubcard))
        } else {
            (c("clubcard") as? Preference)?.F0(TStaticConfiguration.memberCardPhone.maskCard(settingsClient.getClubcard(settingsClient.recentClubcard)))
        }

        (c("dataCollection") as? Preference)?.setOnPreferenceChangeListener(dDataCollection())

        if (!settingsClient.isOnlinePayAvailable) {
            (c("fastPayment") as? Preference)?.J0(false)
        } else {
            (c("fastPayment") as? Preference)?.J0(true)
            (c("fastPayment") as? Preference)?.setOnPreferenceChangeListener(dFastPayment())
        }

        (c("about") as? Preference)?.setOnPreferenceClickListener(dAbout())

        (c("clubcard") as? Preference)?.setOnPreferenceClickListener(dClubcard())
    }

    private fun dDataCollection() = Preference.OnPreferenceChangeListener { _, _ ->
        Q1(Intent(j(), AnalyticsActivity::class.java))
        false
    }

    private fun dFastPayment() = Preference.OnPreferenceChangeListener { _, newValue ->
        val isEnabled = newValue != false
        if (!isEnabled) {
            settingsClient.fastPayment = false
            return@OnPreferenceChangeListener true
        } else {
            if (settingsClient.isFastPayAvailable) {
                return@OnPreferenceChangeListener true
            } else {
                Q1(Intent(j(), FastPaymentSetupActivity::class.java))
                return@OnPreferenceChangeListener false
            }
        }
    }

    private fun dAbout() = Preference.OnPreferenceClickListener {
        Q1(Intent(j(), AboutActivity::class.java))
        true
    }

    private fun dClubcard() = Preference.OnPreferenceClickListener {
        startActivityForResult(Intent(w(), ChangeMemberCardActivity::class.java).apply {
            if (w1().intent.hasExtra("nc_token")) putExtra("nc_token", w1().intent.getStringExtra("nc_token"))
        }, 0)
        true
    }
}
