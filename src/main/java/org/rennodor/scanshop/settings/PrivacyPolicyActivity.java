/*
 * Supplies AboutWebViewActivity with the privacy page, its title and the supported locales.
 */
package org.rennodor.scanshop.settings;

import java.util.Locale;

import org.rennodor.scanshop.my.R;

public final class PrivacyPolicyActivity extends AboutWebViewActivity {
    private final Locale[] locales;

    @Override public int      getPageResId()        { return R.raw.privacy;  }
    @Override public Locale[] getAvailableLocales() { return locales;        }
    @Override public int      getTitleResId() { return R.string.privacy_policy; }

    public PrivacyPolicyActivity()
    {
        // Computed once here, so every getAvailableLocales call returns this same array.
        this.locales = getSupportedLocales();
    }
}
