/*
 * Presents the about preferences screen and opens the terms-of-service or third-party-licenses
 * activity when the matching preference is tapped.
 */
package org.rennodor.scanshop.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.rennodor.scanshop.my.R

class AboutFragment: PreferenceFragmentCompat() {

    /**
     * Launches TermsOfServiceActivity from the hosting activity; returning true marks the click as
     * handled.
     */
    private fun openTermsOfService(preference: Preference): Boolean {
        startActivity(Intent(activity, TermsOfServiceActivity::class.java))
        return true
    }

    private fun openThirdPartyLicenses(preference: Preference): Boolean {
        startActivity(Intent(activity, ThirdPartyLicensesActivity::class.java))
        return true
    }

    override fun onResume() {
        super.onResume()

        // Listeners are attached on every resume, after onCreatePreferences has inflated the XML;
        // a key missing from the XML is skipped by the safe call.
        findPreference<Preference>("tos")
            ?.setOnPreferenceClickListener { openTermsOfService(it) }

        findPreference<Preference>("licenses")
            ?.setOnPreferenceClickListener { openThirdPartyLicenses(it) }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.about_preferences)
    }
}
