package org.rennodor.scanshop.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.rennodor.scanshop.my.R

class AboutFragment: PreferenceFragmentCompat() {

    private fun openTermsOfService(preference: Preference): Boolean {
        startActivity(Intent(j(), TermsOfServiceActivity::class.java))
        return true
    }

    private fun openThirdPartyLicenses(preference: Preference): Boolean {
        startActivity(Intent(j(), ThirdPartyLicensesActivity::class.java))
        return true
    }

    override fun S0() {
        super.S0()

        findPreference<Preference>("tos")
            ?.setOnPreferenceClickListener { openTermsOfService(it) }

        findPreference<Preference>("licenses")
            ?.setOnPreferenceClickListener { openThirdPartyLicenses(it) }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.about_preferences)
    }
}
