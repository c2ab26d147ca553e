/*
 * Turns scanner broadcasts into PistolEventListener calls. Only intents with the zebra action are
 * handled. Their "action" extra picks unlocking, unlocked, locked or barcode, and if a required
 * extra is missing, handling ends silently.
 */
package form.ncore.runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PistolBroadcastReceiver : BroadcastReceiver() {
    /**
     * Must be set before any handled broadcast arrives, since each dispatch dereferences it with
     * !!.
     */
    var listener: PistolEventListener? = null

    companion object {
        private val zebraAction: String = "form.ncore.zebra.pistol"
        private val unlockedAction: String = "ncunlocked"
        private val lockedAction: String = "nclocked"
        private val unlockingAction: String = "ncunlocking"
        private val barcodeAction: String = "ncbarcode"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent == null) return
        if(intent.action == zebraAction) {
            val action = intent.getStringExtra("action")
            if(action == unlockingAction) {
                val locale = intent.getStringExtra("nclocale") ?: return
                val branch = intent.getStringExtra("ncbranch") ?: return
                val clubcard = intent.getStringExtra("ncclubcard") ?: return
                val url = intent.getStringExtra("ncurl") ?: return
                // Uses the same 15000 ms default as NCStartupInfo.
                val timeout = intent.getIntExtra("nctimeout", 15000)

                listener!!.onUnlocking(NCStartupInfo(locale = locale, branch = branch, clubcard = clubcard, url = url, unlockingTimeoutMsec = timeout))
            } else if(action == unlockedAction) {
                listener!!.onUnlocked()
            } else if(action == lockedAction) {
                listener!!.onLocked()
            } else if(action == barcodeAction) {
                val barcode = intent.getStringExtra("ncbarcode") ?: return
                val type = intent.getIntExtra("ncbarcodetype", -1)
                // The type extra is an ordinal into NCBarcodeType, so a missing extra (-1) or an
                // out-of-range value drops the barcode.
                val barcodeType = NCBarcodeType.values().getOrNull(type) ?: return

                when (barcodeType) {
                    // For these types "0012345" becomes "12345", and the listener receives the raw
                    // ordinal rather than the enum.
                    NCBarcodeType.CODE128, NCBarcodeType.UPCA, NCBarcodeType.I2OF5, NCBarcodeType.EAN8, NCBarcodeType.EAN13, NCBarcodeType.EAN128 -> {
                        // strip leading zeros
                        listener!!.onBarcode(barcode.trimStart('0'), type)
                    }
                    else -> {
                        listener!!.onBarcode(barcode, type)
                    }
                }
            }
        }
    }
}
