package form.ncore.runtime

/** Events of the Zebra pistol handset, delivered by [PistolBroadcastReceiver]. */
interface PistolEventListener {
    /**
     * Only onUnlocking carries the startup info.
     */
    fun onUnlocking(startupInfo: NCStartupInfo)
    fun onUnlocked()
    fun onLocked()
    fun onBarcode(barcode: String, type: Int)
}
