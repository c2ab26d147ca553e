package form.ncore.runtime

/**
 * Parametry sieci.
 *
 * @param ssid identyfikator sieci.
 * @param password hasło sieci.
 */
data class NCNetworkInfo(val ssid: String = "", val password: String = "", val prefix: Boolean = true)
