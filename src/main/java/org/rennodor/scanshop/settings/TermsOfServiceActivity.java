/*
 * Supplies AboutWebViewActivity with a terms page picked from the recent clubcard setting, a title
 * and supported locales.
 */
package org.rennodor.scanshop.settings;

import java.util.Locale;

import org.rennodor.scanshop.TStaticConfiguration;
import org.rennodor.scanshop.my.R;

/**
 * Shows the terms of service.
 */
public final class TermsOfServiceActivity extends AboutWebViewActivity {
    private final Locale[] locales;

    @Override
    public int getPageResId() {
        // Looked up on every call rather than cached, so the page follows the current value of
        // getRecentClubcard.
        return TStaticConfiguration.INSTANCE.getEulaResId(TSettingsClient.INSTANCE.getRecentClubcard());
    }

    @Override public Locale[] getAvailableLocales() { return locales; }
    @Override public int      getTitleResId()       { return R.string.tos; }

    public TermsOfServiceActivity()
    {
        this.locales = getSupportedLocales();
    }
}
