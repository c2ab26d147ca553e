/*
 * Exercises four runtime broadcast receivers in Robolectric. Each test registers a receiver on the
 * application context, sends intents with extras, and records every listener callback in the
 * shared events list, which is then compared in order. The send helper drains the main looper
 * after each broadcast, so delivery has finished by the time it returns. The tests cover the
 * pistol's unlock, lock and barcode actions, the connection receiver's mapping of pistol actions,
 * and device configuration states given as enum ordinals, including an unknown one. They also
 * cover device info extras, both complete and partial.
 */
package form.ncore.runtime

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The handset's broadcasts, sent as the host device would, reach the receivers' listeners. */
@RunWith(RobolectricTestRunner::class)
class RuntimeReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listener calls in arrival order. JUnit creates a new instance for each test method, so every
     * test starts with an empty list.
     */
    private val events = ArrayList<Any>()

    private fun register(receiver: BroadcastReceiver, action: String) = app.registerReceiver(receiver, IntentFilter(action))

    private fun send(action: String, extras: Intent.() -> Unit) {
        app.sendBroadcast(Intent(action).apply(extras))
        // Robolectric queues broadcast delivery on the main looper. Idling it runs onReceive
        // before send returns, so assertions can follow directly.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pistolUnlocksLocksAndHandsOnBarcodes() {
        val receiver = PistolBroadcastReceiver()
        receiver.listener = object : PistolEventListener {
            override fun onUnlocking(startupInfo: NCStartupInfo) { events.add(startupInfo) }
            override fun onUnlocked() { events.add("unlocked") }
            override fun onLocked() { events.add("locked") }
            override fun onBarcode(barcode: String, type: Int) { events.add("$barcode/$type") }
        }
        register(receiver, "form.ncore.zebra.pistol")
        // Every pistol broadcast uses the same intent action and carries the event name in the
        // "action" extra. The extras block adds that event's own values after it.
        fun pistol(action: String, extras: Intent.() -> Unit = {}) = send("form.ncore.zebra.pistol") { putExtra("action", action); extras() }

        // These five extras are expected back as a single NCStartupInfo equal to one built from
        // the same values.
        pistol("ncunlocking") {
            putExtra("nclocale", "ms"); putExtra("ncbranch", "1001"); putExtra("ncclubcard", "630000000000000017")
            putExtra("ncurl", "http://shop"); putExtra("nctimeout", 5000)
        }
        pistol("ncunlocked")
        // The EAN-13 barcode is sent with three extra leading zeros (16 characters) and is
        // expected as 9555012345676 (13 digits). The QR payload 0042 is expected unchanged,
        // leading zeros included.
        pistol("ncbarcode") { putExtra("ncbarcode", "0009555012345676"); putExtra("ncbarcodetype", NCBarcodeType.EAN13.ordinal) }
        pistol("ncbarcode") { putExtra("ncbarcode", "0042"); putExtra("ncbarcodetype", NCBarcodeType.QRCODE.ordinal) }
        pistol("nclocked")
        // Order matters: unlocking, unlocked, both barcodes as "code/ordinal", then locked.
        assertEquals(listOf(NCStartupInfo("ms", "1001", "630000000000000017", "http://shop", 5000), "unlocked",
                "9555012345676/${NCBarcodeType.EAN13.ordinal}", "0042/${NCBarcodeType.QRCODE.ordinal}", "locked"), events)
    }

    @Test
    fun connectionReceiverAsTheBaseActivityRegistersIt() {
        // The connection receiver is registered on the action it reports through getPistolAction,
        // the same way the test name says the base activity registers it.
        register(ConnectionBroadcastReceiver(object : ConnectionEventListener {
            override fun onConnected() { events.add("connected") }
            override fun onDisconnected() { events.add("disconnected") }
        }), ConnectionBroadcastReceiver.getPistolAction())
        // Only unlocked and locked are expected to produce callbacks. The barcode action sent
        // between them must add nothing.
        for (action in listOf("ncunlocked", "ncbarcode", "nclocked"))
            send(ConnectionBroadcastReceiver.getPistolAction()) { putExtra("action", action) }
        assertEquals(listOf("connected", "disconnected"), events)
    }

    @Test
    fun deviceConfigurationStatesAreReported() {
        val receiver = DeviceConfigurationBroadcastReceiver()
        // Both listeners write into the same events list. The second ignores the extra argument it
        // receives.
        receiver.configurationStateListener = { events.add(it) }
        receiver.stateListener = { state, _ -> events.add(state) }
        // One receiver instance is registered for both response actions and has to tell them apart
        // by the intent action.
        register(receiver, "form.ncore.zebra.wizard.response")
        register(receiver, "form.ncore.zebra.wizard.configuration.state.response")
        val state = "form.ncore.zebra.wizard.response.state"
        // The shared state extra carries an enum ordinal. On the wizard response it is expected to
        // be read as a DeviceConfigurationState, and on the configuration-state response as a
        // DeviceState.
        send("form.ncore.zebra.wizard.response") { putExtra(state, DeviceConfigurationState.Configured.ordinal) }
        send("form.ncore.zebra.wizard.configuration.state.response") { putExtra(state, DeviceState.Ready.ordinal) }
        // The unknown ordinal 99 is expected to be reported as DeviceState.Error instead of
        // throwing.
        send("form.ncore.zebra.wizard.configuration.state.response") { putExtra(state, 99) }
        assertEquals(listOf(DeviceConfigurationState.Configured, DeviceState.Ready, DeviceState.Error), events)
    }

    @Test
    fun deviceInfoIsHandedOn() {
        val receiver = DeviceInfoBroadcastReceiver()
        receiver.listener = object : DeviceInfoListener {
            override fun onDeviceInfo(info: DeviceInfoData) { events.add(info) }
        }
        register(receiver, "form.ncore.zebra.info.response")
        send("form.ncore.zebra.info.response") {
            // Some extra keys differ from the property names they fill: ip becomes ipAddr and mac
            // becomes macAddr.
            putExtra("handsetNo", 7); putExtra("ip", "10.0.0.7"); putExtra("mac", "00:11:22:33:44:55"); putExtra("serialNo", "S7")
            putExtra("versionName", "2.1"); putExtra("versionCode", 21); putExtra("storeNo", 1001); putExtra("batteryLevel", 80)
            // The three location extras are expected to be combined into one DeviceLocation(1, 2,
            // 3).
            putExtra("location.wall", 1); putExtra("location.row", 2); putExtra("location.col", 3)
        }
        // single() also fails the test if the broadcast produced more than one event.
        val info = events.single() as DeviceInfoData
        assertEquals(listOf(7, "10.0.0.7", "00:11:22:33:44:55", "S7", "2.1", 21, 1001, 80, DeviceLocation(1, 2, 3)),
                listOf(info.handsetNo, info.ipAddr, info.macAddr, info.serialNo, info.versionName, info.versionCode, info.storeNo, info.batteryLevel, info.location))

        // a handset that sends only some of the values: the others are missing, not a crash
        send("form.ncore.zebra.info.response") { putExtra("handsetNo", 8); putExtra("ip", "10.0.0.8") }
        // The second broadcast appends a second DeviceInfoData, so this one is read from the end
        // of the list.
        val partial = events.last() as DeviceInfoData
        // Missing string extras are expected as null and the missing versionCode as -1. storeNo,
        // batteryLevel and location are not checked for the partial case.
        assertEquals(listOf(8, "10.0.0.8", null, null, null, -1), listOf(partial.handsetNo, partial.ipAddr, partial.macAddr, partial.serialNo, partial.versionName, partial.versionCode))
    }
}
