/*
 * Supplies AboutWebViewActivity with the licenses page, its title and an empty locale list.
 */
package org.rennodor.scanshop.settings;

import java.util.Locale;

import org.rennodor.scanshop.my.R;

public final class ThirdPartyLicensesActivity extends AboutWebViewActivity {
    private final Locale[] locales;

    @Override
    public int getPageResId() { return R.raw.licenses; }

    /**
     * Always returns the empty array from the constructor; unlike the other pages, supported
     * locales are never queried.
     */
    @Override
    public Locale[] getAvailableLocales() { return locales; }

    @Override
    public int getTitleResId() { return R.string.licenses; }

    public ThirdPartyLicensesActivity() {
        this.locales = new Locale[]{}; // no translation
    }
}
