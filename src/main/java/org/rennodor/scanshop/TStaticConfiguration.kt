/*
 * Supplies the app's fixed settings through one StaticConfiguration object: country and phone
 * codes, layout and camera UI factories, a local pricing calculator and barcode parser, EULA and
 * POS message resource lookups, and timing and retention values. Callers read its properties or
 * call its factory methods, and each factory call builds a new instance. Both POS message lookups
 * read the same posMessages map and differ only in what they return when a code has no entry.
 */
package org.rennodor.scanshop

import android.util.Log

import form.ncore.runtime.NCBarcodeType
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.RegionConfig

import org.rennodor.scanshop.camera.CameraUI
import org.rennodor.scanshop.camera.TescoCameraUI
import org.rennodor.scanshop.checkout.BlankRescanUI
import org.rennodor.scanshop.checkout.RescanReason
import org.rennodor.scanshop.checkout.RescanUI
import org.rennodor.scanshop.databinding.ShoppingListItemBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.barcode.TBarcodeParserLocal
import org.rennodor.scanshop.networking.barcode.TIBarcodeParser
import org.rennodor.scanshop.pricing.PricingCalculatorLocal
import org.rennodor.scanshop.pricing.TIPricingCalculator
import org.rennodor.scanshop.settings.TSettingsClient

/**
 * App specific configuration for this app.
 */
object TStaticConfiguration: StaticConfiguration {
    override val countryCode: String = "MY"
    val phoneCountryCode: String = "60"

    override fun createShoppingListItemLayout(): StaticConfiguration.DatabindingLayoutConfig<ShoppingListItemBinding> {
        return StaticConfiguration.DatabindingLayoutConfig(R.layout.shopping_list_item)
    }

    override fun createListItemLayout(): StaticConfiguration.DatabindingLayoutConfig<ShoppingListItemBinding> {
        return StaticConfiguration.DatabindingLayoutConfig(R.layout.shopping_list_item)
    }

    override fun createCameraUI(): CameraUI {
        return TescoCameraUI()
    }

    override fun createPricingCalculator(settings: TSettingsClient, currency: String, branchId: String, autoReloadPrice: Boolean):
            TIPricingCalculator {
        return PricingCalculatorLocal(settings, currency, branchId, autoReloadPrice)
    }

    override fun createBarcodeParser():
            TIBarcodeParser {
        return TBarcodeParserLocal()
    }

    /**
     * lookup raw resource id for eula
     */
    override fun getEulaResId(region: NCStoreRegion): Int {
        // Any region other than the Malaysia region is logged and still gets the Malaysian EULA,
        // so the lookup never fails for an unknown region.
        return when (region) {
            RegionConfig.malaysiaRegion -> R.raw.eula_my
            else -> {
                Log.d("NCStoreRegion", "could not resolve region eula: " + region)
                R.raw.eula_my
            }
        }
    }

    /** default barcode type */
    private val defaultBarcodeType: Int = NCBarcodeType.QRCODE.ordinal
    override val serverConfiguration: MalaysiaServerConfiguration = MalaysiaServerConfiguration()
    private val errorCorrectionLevel: String = "L"
    override val autoFocusEnabled: Boolean = true
    val memberCardPhoneEnabled: Boolean = true
    val isCardLookupEnabled: Boolean = true
    private val defaultMemberCardPhone: MemberCardPhone = MemberCardPhone("60")
    /**
     * 30000 milliseconds is 30 seconds.
     */
    override val timeoutMillis = 30000
    val dayInMinutes = 1440
    /**
     * Holds 1440, the same value as dayInMinutes, so one day.
     */
    val scanWidth: Int = dayInMinutes // longest session validity in minutes

    /** POS message codes mapped to their string resources */
    override val posMessages: HashMap<Int, Int> = hashMapOf(
        10 to R.string.pos_msg_10,
        11 to R.string.pos_msg_11,
        12 to R.string.pos_msg_12,
        13 to R.string.pos_msg_13
    )

    /**
     * Never returns null: a null code, or a code missing from posMessages such as 14, falls back
     * to the default message string.
     */
    override fun getPosMessageResId(code: Int?): Int {
        if (code == null) {
            return R.string.pos_msg_default
        }
        return posMessages[code] ?: R.string.pos_msg_default
    }

    /**
     * Unlike getPosMessageResId, this returns null for a null or unmapped code, so callers can
     * tell whether a specific message exists; for example, 12 gives pos_msg_12 and 14 gives null.
     */
    override fun findPosMessageResId(code: Int?): Int? {
        return if (code != null) posMessages[code] else null
    }

    override fun getRescanIconResId(reason: RescanReason): Int {
        // The when has no else branch, so it must list every RescanReason value; a new reason
        // needs its own branch here.
        return when (reason) {
            RescanReason.AGE_CHECK -> R.drawable.ic_rescan_agecheck
            // RANDOM and ASSISTANCE share one icon.
            RescanReason.RANDOM, RescanReason.ASSISTANCE -> R.drawable.ic_rescan_random
        }
    }

    override fun createRescanUI(): RescanUI {
        return BlankRescanUI()
    }

    /**
     * Always returns the same instance, built with the "60" prefix that matches phoneCountryCode.
     */
    override val memberCardPhone: MemberCardPhone
      get() = defaultMemberCardPhone
    /**
     * Fixed at 90 days, the same figure that maxAgeDays returns.
     */
    override fun getRetentionDays(): Int {
      return 90
    }

    override val maxAgeDays
        get() = 90
}
