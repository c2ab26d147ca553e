package form.ncore.runtime

/**
 * Int fields hold -1 and String fields hold null when the sender omitted them.
 */
class DeviceInfoData(
    val handsetNo: Int,
    val ipAddr: String?,
    val macAddr: String?,
    val serialNo: String?,

    val versionName: String?,
    val versionCode: Int,

    val storeNo: Int,

    val batteryLevel: Int,
    val location: DeviceLocation
)

/** Location of the device in the store: wall, row and column. */
data class DeviceLocation(val wall: Int, val row: Int, val col: Int)
