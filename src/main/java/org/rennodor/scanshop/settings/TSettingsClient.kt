/*
 * Keeps the app's persisted settings in one singleton built on NCSettings. Plain flags go into the
 * inherited preferences, and some values go into separate SharedPreferences files that
 * initPreferences opens. Clubcard numbers and per-card payment flags go into TSecurePreferences.
 * initPreferences must run before any member that reads one of those lateinit files, or that
 * member throws. Per-card payment flags are keyed by the card stored for the recent region, so
 * setRecentClubcard and setClubcard decide which flag setOnlinePay, setFastPay and the
 * availability getters read or write.
 */
package org.rennodor.scanshop.settings

import android.content.Context
import android.content.SharedPreferences
import form.ncore.runtime.NCSettings
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByRegionCode
import form.ncore.runtime.regions
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.networking.TNetworkClient

typealias TSecurePreferences = CachedSecurePreferences

object TSettingsClient : NCSettings() {
  val instance get() = this
  /**
   * Rebuilt on every read by calling getClubcard for each entry of regions. Regions whose stored
   * number is empty are left out, so an empty map means no region has a card.
   */
  val nonEmptyClubcards: HashMap<NCStoreRegion, String>
    get() {
      val map = HashMap<NCStoreRegion, String>()
      for (r in regions) {
        val c = getClubcard(r)
        if (c.isNotEmpty()) {
          map[r] = c
        }
      }
      return map
    }

  private lateinit var deviceIdPreferences: SharedPreferences
  private lateinit var eulaAcceptancePreferences: SharedPreferences
  private lateinit var clubcardPreferences: SharedPreferences
  private lateinit var onlinePaymentPreferences: SharedPreferences
  private lateinit var fastPaymentPreferences: SharedPreferences
  private lateinit var loggerPreferences: SharedPreferences

  /**
   * Acceptance is stored as the string "2" under the region code. isEulaAccepted compares against
   * the same marker, so a missing value counts as not accepted, and so does any other value.
   */
  fun acceptEula(storeRegion: String) {
    eulaAcceptancePreferences.edit().putString(storeRegion, "2").apply()
  }

  fun isEulaAccepted(storeRegion: String): Boolean =
    eulaAcceptancePreferences.getString(storeRegion, "") == "2"

  /**
   * Moves a card from the "CC_" key to the "OLD_CC_" key and deletes the old key. It returns true
   * only when a non-blank value was moved, so a second call for the same region returns false.
   */
  fun migrateOldClubcard(storeRegion: NCStoreRegion): Boolean {
    val oldClubcard = TSecurePreferences.getString("CC_${storeRegion.region}", "")
    if (oldClubcard.isNotBlank()) {
      TSecurePreferences.putString("OLD_CC_${storeRegion.region}", oldClubcard)
      TSecurePreferences.remove("CC_${storeRegion.region}")
      return true
    }
    return false
  }

  /**
   * The id is keyed by serverUrl, so each server keeps its own id; hasDeviceId checks the same
   * key.
   */
  var deviceId: String
    get() = deviceIdPreferences.getString(serverUrl, "") ?: ""
    set(deviceId) = deviceIdPreferences.edit().putString(serverUrl, deviceId).apply()

  fun getClubcard(storeRegion: NCStoreRegion) =
    TSecurePreferences.getString("${TStaticConfiguration.memberCardPhone.keyPrefix}${storeRegion.region}", "")

  fun setAnyCCOnlinePay(b: Boolean) = preferences.edit().putBoolean("anyCCOnlinePay", b).apply()

  /**
   * An empty number removes the stored entry instead of saving it, which keeps the region out of
   * nonEmptyClubcards.
   */
  fun setClubcard(storeRegion: NCStoreRegion, clubcard: String) {
    var cc = clubcard
    if (clubcard.isNotEmpty()) {
      // The region may normalize the entered number; a null result keeps it unchanged
      storeRegion.membercardInfo.numberTransformFunc?.let {
        cc = it(clubcard) ?: clubcard
      }
      TSecurePreferences.putString("${TStaticConfiguration.memberCardPhone.keyPrefix}${storeRegion.region}", cc)
    } else {
      TSecurePreferences.remove("${TStaticConfiguration.memberCardPhone.keyPrefix}${storeRegion.region}")
    }
  }

  fun getDataCollection(): Boolean = preferences.getBoolean("dataCollection", true)
  fun setDataCollection(b: Boolean) = preferences.edit().putBoolean("dataCollection", b).apply()

  fun hasDeviceId(): Boolean = deviceIdPreferences.contains(serverUrl)

  fun getRateAppDontShowAgain(): Boolean = preferences.getBoolean("rateAppDontShowAgain", false)
  fun setRateAppDontShowAgain(b: Boolean) =
    preferences.edit().putBoolean("rateAppDontShowAgain", b).apply()
  // the feedback's last page closes by itself once the user chose not to be asked again
  val isAutoCloseEnabled get(): Boolean = getRateAppDontShowAgain()

  fun setFastPay(b: Boolean) {
    // The key uses at most the first ten characters of the recent region's card. For example, card
    // 1234567890123 gives the key CC_fastPay_1234567890, which isFastPayAvailable reads back.
    TSecurePreferences.putBoolean("CC_fastPay_${getClubcard(getRecentClubcard()).take(10)}", b)
  }

  fun getFastPayment(): Boolean = preferences.getBoolean("fastPayment", false)
  fun setFastPayment(b: Boolean) = preferences.edit().putBoolean("fastPayment", b).apply()

  var feedbackVersion: String
    get() = preferences.getString("feedbackVersion", "") ?: ""
    set(value) = preferences.edit().putString("feedbackVersion", value).apply()

  fun getLastVisitedShop(): String? = preferences.getString("lastVisitedShop", "")
  fun setLastVisitedShop(s: String?) = preferences.edit().putString("lastVisitedShop", s).apply()

  fun setLegacyCCStorage(b: Boolean) = preferences.edit().putBoolean("legacyCCStorage", b).apply()

  fun getLicenseAgreement(): Boolean = preferences.getBoolean("licenseAgreement", false)
  fun setLicenseAgreement(ok: Boolean) = preferences.edit().putBoolean("licenseAgreement", ok).apply()

  /**
   * Coordinates that were never set come back as -1.0 each. Values pass through Float, so a Double
   * written by setDeviceLocation is read back with less precision.
   */
  fun getDeviceLocation(): TNetworkClient.DeviceLocation {
    return TNetworkClient.DeviceLocation(
      preferences.getFloat("lat", -1f).toDouble(),
      preferences.getFloat("lng", -1f).toDouble()
    )
  }

  fun setDeviceLocation(value: TNetworkClient.DeviceLocation) {
    preferences.edit()
      .putFloat("lat", value.lat.toFloat())
      .putFloat("lng", value.lng.toFloat())
      .apply()
  }

  /**
   * Reads -1 until a value has been stored.
   */
  var loggerLastDeliveredId: Int
    get() = loggerPreferences.getInt("loggerLastDeliveredId", -1)
    set(i) = loggerPreferences.edit().putInt("loggerLastDeliveredId", i).apply()

  var loggerToken: String
    get() = loggerPreferences.getString("loggerToken", "") ?: ""
    set(value) = loggerPreferences.edit().putString("loggerToken", value).apply()

  fun getMiui(): Boolean = preferences.getBoolean("miui", false)
  fun getSettingsKey(): String = language
  fun setMiui(b: Boolean) = preferences.edit().putBoolean("miui", b).apply()

  /**
   * Falls back to region code "CZ" when no recent region has been saved.
   */
  fun getRecentClubcard(): NCStoreRegion =
    findByRegionCode(preferences.getString("recent_clubcard", "CZ") ?: "CZ")
  /**
   * Writes the flag for the recent region's card, then keeps anyCCOnlinePay in step with it.
   * Enabling the flag sets anyCCOnlinePay to true at once; disabling it clears anyCCOnlinePay only
   * when the check below finds no other stored card with online payment enabled.
   */
  fun setOnlinePay(b: Boolean) {
    TSecurePreferences.putBoolean("CC_onlinePay_${getClubcard(getRecentClubcard()).take(10)}", b)
    if (b) setAnyCCOnlinePay(true)
    else {
      // Keep the flag while any other stored clubcard still has online payment enabled
      for (cc in nonEmptyClubcards.values) {
        if (TSecurePreferences.getBoolean("CC_onlinePay_${cc.take(10)}", false)) {
          return
        }
      }
      setAnyCCOnlinePay(false)
    }
  }

  fun setRecentClubcard(value: NCStoreRegion) =
    preferences.edit().putString("recent_clubcard", value.region).apply()
  val isScreenOn get(): Boolean = preferences.getBoolean("screenOn", true)
  val isSound get(): Boolean = preferences.getBoolean("sound", true)
  val isVibrate get(): Boolean = preferences.getBoolean("vibrate", true)
  val isAnyCCOnlinePay get(): Boolean = preferences.getBoolean("anyCCOnlinePay", false)
  val isFastPayAvailable get(): Boolean =
    TSecurePreferences.getBoolean("CC_fastPay_${getClubcard(getRecentClubcard()).take(10)}", false)
  val isLegacyCCStorage get(): Boolean = preferences.getBoolean("legacyCCStorage", false)
  val isOnlinePayAvailable get(): Boolean =
    TSecurePreferences.getBoolean("CC_onlinePay_${getClubcard(getRecentClubcard()).take(10)}", false)

  override fun initPreferences(context: Context) {
    // The parent setup runs first so the inherited preferences exist before the files below are
    // opened.
    super.initPreferences(context)
    deviceIdPreferences = context.getSharedPreferences("deviceIds", Context.MODE_PRIVATE)
    eulaAcceptancePreferences = context.getSharedPreferences("eulaAccept", Context.MODE_PRIVATE)
    clubcardPreferences = context.getSharedPreferences("clubcardPreferences", Context.MODE_PRIVATE)
    onlinePaymentPreferences = context.getSharedPreferences("onlinePayAvailable", Context.MODE_PRIVATE)
    fastPaymentPreferences = context.getSharedPreferences("fastPayAvailable", Context.MODE_PRIVATE)
    loggerPreferences = context.getSharedPreferences("loggerPreferences", Context.MODE_PRIVATE)
  }

  // Moves values from the old plain preference files into secure storage and clears the old files
  fun migrateLegacyPreferences() {
    // Each key is a region code. Entries whose value equals "" are skipped. The rest pass through
    // setClubcard, so each region's number transform applies before the value is stored securely.
    clubcardPreferences.all.filterNot {it.value == ""}.forEach {
      setClubcard(findByRegionCode(it.key), it.value.toString())
    }
    // Each old file is cleared after its copy, so a later call finds nothing left to migrate.
    clubcardPreferences.edit().clear().apply()
    onlinePaymentPreferences.all.forEach{
      // Old keys are reused unchanged as card suffixes. Each value is cast to Boolean, so a stored
      // value of another type throws here, before the file is cleared.
      TSecurePreferences.putBoolean("CC_onlinePay_${it.key}", it.value as Boolean)
      if (it.value as Boolean) setAnyCCOnlinePay(true)
    }
    onlinePaymentPreferences.edit().clear().apply()
    fastPaymentPreferences.all.forEach{
      TSecurePreferences.putBoolean("CC_fastPay_${it.key}", it.value as Boolean)
    }
    fastPaymentPreferences.edit().clear().apply()
  }
}
