/*
 * Serializable startup parameters for unlocking, with a 15000 ms unlock timeout by default.
 */
package form.ncore.runtime

import java.io.Serializable

data class NCStartupInfo(val locale: String,
                val branch: String,
                val clubcard: String,
                val url: String,
                val unlockingTimeoutMsec: Int = 15000): Serializable {

}
