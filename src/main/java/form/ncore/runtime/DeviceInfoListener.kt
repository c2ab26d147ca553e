package form.ncore.runtime

/** Receives the device information answered to [DeviceInfoBroadcastReceiver]. */
interface DeviceInfoListener {
    /**
     * Called with the device information answered to the receiver's request.
     */
    fun onDeviceInfo(info: DeviceInfoData)
}
