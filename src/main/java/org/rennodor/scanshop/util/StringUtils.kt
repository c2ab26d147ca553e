/*
 * Builds and parses the text payloads the app exchanges through codes. These are store-info QR
 * text with StoreNumber and StoreServer lines, pipe-delimited payment transfer codes checked by
 * SHA-256, and newline-separated token queries. The payment check depends on a suffix decrypted on
 * demand with the fixed AES key, and region lookups go through the shared regions list.
 */
package org.rennodor.scanshop.util

import android.annotation.SuppressLint
import android.util.Base64
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.isMembercardValid
import form.ncore.runtime.regions
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.rennodor.scanshop.ServerConfiguration
import org.rennodor.scanshop.TStaticConfiguration

object StringUtils {
  /**
   * Without MULTILINE, ^ matches only the start of the input, so StoreNumber must be the first
   * line. The StoreServer pattern needs a preceding newline, so it never matches on the first
   * line.
   */
  private val storeNumberRegex = Regex("""^StoreNumber=([0-9]+)(?:$|\n)""")
  private val storeServerRegex = Regex("""\nStoreServer=([^\n]+)(?:$|\n)""")
  private val serverRegex = Regex("""\nServer=([TF])(?:$|\n)""")
  private val testRegex = Regex("""\nTest=([TF])(?:$|\n)""")
  /**
   * Matches only non-empty runs, so empty fields from doubled, leading or trailing pipes are
   * dropped rather than counted.
   */
  private val pipeRegex = Regex("""[^|]+""")
  val numericRegex = Regex("""^[0-9]+$""")

  data class PaymentTransferCode(val token: String, val cashCode: String, val region: NCStoreRegion, val server: String)

  private val aesKey = Base64.decode("nJMt5h84vJogeI/rFjoTSKOcxkbiBfDwzinTVG080uO=", Base64.DEFAULT)

  @SuppressLint("GetInstance")
  private fun decrypt(encryptedBase64: String): String {
    val ciphertext = Base64.decode(encryptedBase64, Base64.DEFAULT)
    val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"))
    val plaintext = cipher.doFinal(ciphertext)
    return String(plaintext, Charsets.UTF_8)
  }

  fun buildTokenQuery(token: String, url: String, region: NCStoreRegion, currency: String): String {
    var tokenQuery = ""
    tokenQuery += "ClientToken=$token"
    // The transfer code is appended exactly as returned, with no separator added here, while
    // Region and Currency each start a new line.
    tokenQuery += ServerConfiguration.findServerConfigurationByName(url).toTransferCode()
    tokenQuery += "\nRegion=${region.region}"
    tokenQuery += "\nCurrency=$currency"
    return tokenQuery
  }

  fun findRegionByClubcard(clubcard: String): NCStoreRegion? {
    return regions.find { it.isMembercardValid(clubcard) }
  }

  val hashSuffix: String
    get() = decrypt("UqWIUMgKiwf5wojzJB/MFg==")

  fun sha256Hex(input: String): String {
    val bytes = input.toByteArray(Charsets.UTF_8)
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)

    // Each byte becomes two lowercase hex digits, so -1 gives ff and the result is always 64
    // characters.
    return digest.joinToString("") { "%02x".format(it) }
  }

  fun formatDateTime(calendar: Calendar, locale: Locale): String {
    val sameYear = calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
    // A date in the current year formats like 05 Mar, 14:30; any other year inserts the four-digit
    // year after the month.
    val pattern = "dd LLL${if (sameYear) "" else " yyyy"}, HH:mm"
    return SimpleDateFormat(pattern, locale).format(calendar.time)
  }

  fun parsePaymentTransferCode(code: String): PaymentTransferCode? {
    val parts = pipeRegex.findAll(code).map { it.groupValues.first() }.toList().toTypedArray()
    // For example t|c|R|S|h splits into five fields; any other count rejects the code.
    if (parts.size != 5) return null

    val token = parts[0]
    val cashCode = parts[1]
    val region = regions.firstOrNull { it.region == parts[2] }
    val server = ServerConfiguration.findServerConfigurationByCode(parts[3]).serverCode
    val hash = parts[4]

    if (region == null)
      return null

    // The last field is a SHA-256 over the preceding fields plus a secret suffix
    if ((parts.dropLast(1).joinToString("|") + "|" + hashSuffix).let { sha256Hex(it) } != hash)
      return null

    return PaymentTransferCode(token, cashCode, region, server)
  }

  fun parseStoreInfo(qr: String): Pair<String, String> {
    val store = storeNumberRegex.find(qr)?.groupValues?.getOrNull(1) ?: ""
    // A missing StoreNumber yields an empty store string; a missing StoreServer falls back to the
    // configured server URL.
    val server = storeServerRegex.find(qr)?.groupValues?.getOrNull(1) ?: TStaticConfiguration.serverConfiguration.getServerUrl()
    return Pair(store, server)
  }
}

/**
 * An empty string is not numeric, and only the ASCII digits 0 to 9 count.
 */
fun String.isNumeric(): Boolean {
  return StringUtils.numericRegex.matches(this)
}
