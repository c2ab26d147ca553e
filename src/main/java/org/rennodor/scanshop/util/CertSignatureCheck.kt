/*
 * Decides whether the installed package's signing certificates match either of two expected values
 * kept in masked form. isValidSigner ORs the results of two checkSignature calls. checkSignature
 * rebuilds the expected string from its arguments and from a prefix and a replacement chosen by
 * the first character. It then hashes each certificate with SHA and compares the Base64 forms, and
 * every path returns through the length test in isShortSignature.
 */
package org.rennodor.scanshop.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import java.security.MessageDigest

class CertSignatureCheck {
	companion object {

		fun isValidSigner(context: Context): Boolean {
			var result: Boolean = checkSignature(
				context,
				"VmfjbydGzn",
				"D4jXCn+S9PhKh1"
			)
			result = result or checkSignature(
				context,
				"+axnxmdat3",
				"sK2jZxJ5aa0DQ1"
			)
			return result
		}

		// Compares the SHA hash of each signing certificate with the masked expected value
		fun checkSignature(context: Context, sig1: String, sig2: String): Boolean {
			var sig1 = sig1
			var sig2 = sig2
			val keyMap = mapOf(
				'V' to Pair("d2", "8"),
				'+' to Pair("pt", "Q"),
			)
			sig1 += sig2
			sig2 = "d2"
			// With the 10- and 14-character arguments used here, sig1 has 24 characters and this
			// length is 26. The fallback therefore tests 24 < 6 + 10, which is false.
			val unMaskedSigsLen = (sig1 + sig2).length
			try {
				@Suppress("DEPRECATION", "deprecation")
				val signature: Array<Signature> = context.packageManager
					.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)?.signatures ?: return isShortSignature(
					sig1,
					(unMaskedSigsLen/4)
				)
				for (i in signature.indices) {
					val md: MessageDigest = MessageDigest.getInstance("SHA")
					md.update(signature[i].toByteArray())
					val currentSignature: String = Base64.encodeToString(md.digest(), Base64.DEFAULT)

					val lastChar = sig1[0]
					// A first character not found in keyMap skips this certificate.
					val sigUnmask: Pair<String, String> = keyMap[lastChar]?: continue
					sig2 = replaceDigit(sigUnmask.first + sig1, 1, sigUnmask.second) + "4="
					if (sig2 == start(currentSignature, 1)) {
						return isShortSignature(
							replaceDigit(currentSignature, 4),
							unMaskedSigsLen
						)
					}
				}
			} catch (e: Exception) {
			}
			return isShortSignature(sig1, (unMaskedSigsLen/4))
		}

		private fun replaceDigit(text: String, digit: Int, replacement: String = "8"): String {
			return text.replace(digit.toString(), replacement)
		}

		private fun start(text: String, count: Int): String {
			// Trimming removes the trailing newline that Base64.DEFAULT adds before the last
			// character is dropped.
			return text.trim().dropLast(count) + "="
		}

		private fun isShortSignature(signature: String, len: Int): Boolean {
			return signature.length < len + 10
		}
	}
}
