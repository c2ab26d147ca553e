/*
 * Preference whose summary shows the clubcard stored for the most recently used region, masked
 * through the configured phone/card helper. When no card is stored, it shows the no-clubcard
 * string.
 */
package org.rennodor.scanshop.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.my.R

class ClubcardPreference(private val ctx: Context, attributeSet: AttributeSet) : Preference(ctx, attributeSet) {
    private val settingsClient: TSettingsClient = TSettingsClient.instance

    override
    fun getSummary(): CharSequence {
        // A blank stored value becomes null, so it falls through to the placeholder text instead
        // of being masked.
        val clubcard = settingsClient.getClubcard(settingsClient.getRecentClubcard())
                .takeUnless(CharSequence::isBlank)
        return clubcard?.let(TStaticConfiguration.memberCardPhone::maskCard) ?: ctx.getString(R.string.no_clubcard)
    }
}
