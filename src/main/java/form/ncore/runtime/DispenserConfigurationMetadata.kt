/*
 * Groups store number, locale and server strings in a Serializable value.
 */
package form.ncore.runtime

import java.io.Serializable

data class DispenserConfigurationMetadata(val storeNumber: String, val storeLocale: String, val storeServer: String): Serializable
