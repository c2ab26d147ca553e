/*
 * Loads a raw HTML resource in a chosen locale into a WebView and lets the user switch language
 * from the options menu; subclasses supply the title, the page resource and the locale list.
 * onCreate records the device locale, builds the views, then reads the page on a background thread
 * and hands it to showPage on the UI thread. showPage sets currentLocale and calls
 * updateMenuVisibility, which hides the menu entry for the language now shown.
 */
package org.rennodor.scanshop.settings

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import form.ncore.runtime.logMessage
import form.ncore.runtime.regions
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.databinding.ActivityAboutWebviewBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.util.resetSystemBars

abstract class AboutWebViewActivity: NCBaseActivity() {

    companion object {
    }

    abstract fun getTitleResId(): Int
    abstract fun getPageResId(): Int
    abstract fun getAvailableLocales(): Array<Locale>

    private var webView: WebView? = null
    private var menu: Menu? = null
    /**
     * Set in onCreate before setupViews and before the menu can be built, because
     * updateMenuVisibility reads it.
     */
    private lateinit var currentLocale: Locale

    /**
     * On API 24 and above this takes the first configured locale, falling back to the default if
     * the list is empty; older versions use the single deprecated field.
     */
    private fun getCurrentLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = resources.configuration.locales
            if (!locales.isEmpty) locales[0] else Locale.getDefault()
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }
    }

    private fun loadLocalePage(locale: Locale) {
        Thread { loadPageInBackground(locale) }.start()
    }

    /**
     * On IOException the text stays empty but showPage still runs, so currentLocale and the menu
     * switch anyway.
     */
    private fun loadPageInBackground(locale: Locale) {
        var pageString = ""
        try {
            val socialReportStream = getLocalizedRawResource(getPageResId(), locale)
            val mybuffer = ByteArray(socialReportStream.available())
            socialReportStream.read(mybuffer)
            pageString = String(mybuffer)
            socialReportStream.close()
        } catch (e: IOException) {
            // Data load fails silently.
            e.printStackTrace()
        }
        runOnUiThread { showPage(pageString, locale) }
    }

    private fun showPage(pageString: String, locale: Locale) {
        webView
            ?.loadDataWithBaseURL("", pageString, "text/html", "UTF-8", null)

        // Updated only after the page is handed to the WebView, so the hidden menu entry matches
        // what is shown.
        currentLocale = locale
        updateMenuVisibility()
    }

    private fun onLanguageSelected(locale: Locale, item: MenuItem): Boolean {
        loadLocalePage(locale)
        return true
    }

    private fun setupViews() {
        logMessage(getCurrentLocale().language)
        resetSystemBars(TSettingsClient.instance)
        logMessage(getCurrentLocale().language)

        val title = resources.getString(getTitleResId())
        val binding = DataBindingUtil.setContentView<ActivityAboutWebviewBinding>(this, R.layout.activity_about_webview)

        logMessage("title string is now: ${resources.getString(getTitleResId())}")
        binding.setTitle(title)

        webView = findViewById(R.id.about_webview_webview)
        webView?.run {
            isLongClickable = false
        }
        webView?.setOnLongClickListener { consumeLongClick(it) }
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.displayZoomControls = false

        val shadowView = findViewById<ImageView>(R.id.about_webview_shadow)
        shadowView.alpha = 0.0f
        val density = resources.displayMetrics.density
        webView?.viewTreeObserver?.addOnScrollChangedListener { updateShadowAlpha(density, shadowView) }

        findViewById<View>(R.id.about_webview_back).setOnClickListener { onBackClicked(it) }

        // The language picker and the support action bar are set up only when the subclass offers
        // locales; otherwise the view keeps the visibility from the layout.
        findViewById<View>(R.id.about_webview_locale_select).run {
            if (getAvailableLocales().isNotEmpty()) {
                visibility = View.VISIBLE
                setOnClickListener { onLocaleSelectClicked(it) }

                val toolbar = this@AboutWebViewActivity.findViewById<View>(R.id.about_webview_toolbar) as Toolbar
                setSupportActionBar(toolbar)
            }
        }
    }

    private fun consumeLongClick(v: View): Boolean {
        return true
    }

    /**
     * Fades the shadow in as the page scrolls: at density 2.0, scrollY 40 gives 40 / 2 / 40 = 0.5
     * and scrollY 80 gives 1.0, so full alpha comes after 40 dp.
     */
    private fun updateShadowAlpha(density: Float, shadowView: ImageView) {
        shadowView.alpha = (webView?.scrollY ?: 0) / density / 40
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onLocaleSelectClicked(v: View) {
        openOptionsMenu()
    }

    private fun updateMenuVisibility() {
        menu?.let { menu ->
            getAvailableLocales()
                .forEachIndexed { index, locale ->
                    menu.findItem(index)?.run {
                        // With locales [de, en] and currentLocale en, item 1 is hidden and item 0
                        // shown; the comparison uses language only, so country variants count as
                        // equal.
                        isVisible = currentLocale.language != locale.language
                    }
                }
        }
    }

    /**
     * Builds a context from a copy of the configuration so the activity's own resources keep their
     * locale while the raw resource is resolved for the requested one.
     */
    protected open fun getLocalizedRawResource(resId: Int, locale: Locale): InputStream {
        val conf = Configuration(resources.configuration)
        conf.setLocale(locale)
        val localizedContext = createConfigurationContext(conf)
        return localizedContext.resources.openRawResource(resId)
    }

    protected fun getSupportedLocales(): Array<Locale> {
        // One locale per region's storeLocale, with English appended at the end.
        return regions.map { Locale(it.storeLocale) }.toMutableList().apply {
            add(Locale("en"))
        }.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentLocale = getCurrentLocale()
        setupViews()
        loadLocalePage(currentLocale)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Each locale gets an item whose id and order are its index, which updateMenuVisibility
        // relies on to find it again.
        getAvailableLocales()
            .forEachIndexed { index, locale ->
                menu?.add(Menu.NONE, index, index, locale.getLanguageLabel())
                    ?.setOnMenuItemClickListener {
                        onLanguageSelected(locale, it)
                    }
            }

        this.menu = menu
        updateMenuVisibility()
        return true
    }
}

/**
 * Uses displayLanguage, which is rendered in the default locale, except that language code ms gets
 * a fixed label.
 */
fun Locale.getLanguageLabel(): String {
    return when (language) {
        Locale("ms").language -> "Bahasa Malaysia"
        else -> displayLanguage
    }
}
