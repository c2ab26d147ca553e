/*
 * Builds a DeviceInfoData snapshot from an info-response broadcast and hands it to the listener.
 * Every other action is ignored. Integer fields default to -1 when their extra is absent, while
 * string fields stay null.
 */
package form.ncore.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DeviceInfoBroadcastReceiver: BroadcastReceiver() {

    companion object {
        // Request actions
        private const val infoRequestAction = "form.ncore.zebra.info.request"

        // Response actions
        private const val infoResponseAction = "form.ncore.zebra.info.response"
    }

    /**
     * This must be assigned before a matching broadcast arrives. Otherwise reading the lateinit
     * property in onReceive throws UninitializedPropertyAccessException.
     */
    lateinit var listener: DeviceInfoListener

    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent?.action == infoResponseAction)
            // The location is assembled from three flat extras prefixed "location.", each -1 when
            // missing.
            listener.onDeviceInfo(DeviceInfoData(
                handsetNo = intent.getIntExtra("handsetNo", -1),
                ipAddr = intent.getStringExtra("ip"),
                macAddr = intent.getStringExtra("mac"),
                serialNo = intent.getStringExtra("serialNo"),

                versionName = intent.getStringExtra("versionName"),
                versionCode = intent.getIntExtra("versionCode", -1),

                storeNo = intent.getIntExtra("storeNo", -1),

                batteryLevel = intent.getIntExtra("batteryLevel", -1),
                location = DeviceLocation(
                    wall = intent.getIntExtra("location.wall", -1),
                    row = intent.getIntExtra("location.row", -1),
                    col = intent.getIntExtra("location.col", -1)
                )
            ))
    }
}
