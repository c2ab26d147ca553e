/*
 * Lets the user type a barcode on an on-screen keypad and hands it back to the calling activity as
 * its result. The layout receives this activity through data binding, and appendDigit, clearInput
 * and submitEan edit or submit the text field. On submit, leading zeros are stripped. The code is
 * returned at once when no item storage was passed or the storage already holds it; otherwise the
 * article is fetched first and added to the result. A network blocker is held only while the
 * activity is in the foreground.
 */
package org.rennodor.scanshop.shopping

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.databinding.ActivityAddByEanBinding
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

class AddByEanActivity : NCBaseActivity() {

    companion object

    /**
     * Runs the repeating delete and the UI updates around the article fetch; removing
     * deleteRunnable from it stops the repeat.
     */
    private val handler = Handler()
    private var networkBlocker: NetworkBlocker? = null
    private var networkClient: TNetworkClient? = null

    private lateinit var eanEdit: EditText
    private lateinit var clearAllView: ImageView
    private var itemStorage: TItemStorage? = null
    private lateinit var dataBinding: ActivityAddByEanBinding

    /**
     * Calls deleteLastCharacter, which posts this runnable again after 150 ms, so holding the
     * clear button keeps deleting until ACTION_UP or ACTION_CANCEL removes it.
     */
    private val deleteRunnable = Runnable {
        deleteLastCharacter()
    }

    private lateinit var settings: TSettingsClient

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance
        dataBinding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.activity_add_by_ean, null, false)

        setContentView(dataBinding.root)
        dataBinding.activity = this
        
        eanEdit = findViewById(R.id.ean_edit)

        // On Lollipop and above the system keyboard is kept from opening on focus; older versions
        // only make the text selectable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            eanEdit.showSoftInputOnFocus = false
        } else {
            eanEdit.setTextIsSelectable(true)
        }

        // register the network blocker if necessary
        if (null == networkBlocker) {
            networkBlocker = this.registerNetworkBlocker()
        }
        networkClient = TNetworkClient(this, networkBlocker!!)
        // The caller passes a key rather than the map itself. The map is taken from
        // StaticDataExchange and removed there, so it is read only once. A missing value, or one
        // that is not a HashMap of articles, throws here.
        itemStorage = if (intent.hasExtra("itemStorage")) {
            val storageKey = intent.getStringExtra("itemStorage")
            val storage = StaticDataExchange.instance.get(storageKey!!)
            StaticDataExchange.instance.remove(storageKey)
            TItemStorage(networkClient!!, (storage as? HashMap<String, TArticle>)!!)

        } else null
        clearAllView = findViewById(R.id.ean_clear)

        val clearBtn = findViewById<Button>(R.id.ean_clr_button)
        // Returning true consumes every touch event on the button, so it has no click handling.
        // The first delete happens on ACTION_DOWN and schedules the repeats.
        clearBtn.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                deleteLastCharacter()
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(deleteRunnable)
            }
            true
        }
    }

    override fun onPause() {
        super.onPause()
        this.unregisterNetworkBlocker(networkBlocker)
        // Cleared so that onResume registers a new blocker.
        networkBlocker = null
    }

    override fun onResume() {
        super.onResume()
        if (null == networkBlocker) {
            networkBlocker = this.registerNetworkBlocker()
        }
    }

    private fun processBarcode(barcode: String) {
        // For example, "0004011" becomes "4011".
        val barcodeToUse = barcode.trimStart('0')
        // True when no storage was passed, since null != false, or when the storage already knows
        // the code. In both cases the code is returned without a fetch.
        if (itemStorage?.contains(barcodeToUse) != false) {
            val intent = Intent()
            intent.putExtra("barcode", barcodeToUse)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            handler.post {
                showWaitingIndicator()
            }
            itemStorage?.fetch(
                barcodeToUse,
                intent.getStringExtra("token"),
                intent.getStringExtra("branchId")!!
            ) { tArticle, success ->
                if (success != 1000) {
                    // Any status other than 1000 finishes with the barcode, and with the article
                    // when one came back. Status 1000 leaves the activity open.
                    val intent = Intent()
                    if (tArticle != null) {
                        // The article is read back from storage by code rather than taken from
                        // tArticle.
                        intent.putExtra("tArticle", itemStorage!!.get(barcodeToUse, true))
                    }
                    intent.putExtra("barcode", barcodeToUse)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    // After 4 s, shows the could-not-connect toast and hides the waiting
                    // indicator.
                    handler.postDelayed({
                        toastFromResource(R.string.could_not_connect)
                        hideWaitingIndicator()
                    }, 4000)
                }
            }
        }
    }

    fun appendDigit(digit: Int) {
        vibrateIfEnabled()

        // Input is capped at 24 characters; extra digits are ignored but still vibrate.
        if (eanEdit.text!!.length >= 24) {
            return
        }

        // A missing selection gives -1, so both ends are clamped to 0. Min and max order a
        // reversed selection, so a selection from 5 back to 2 replaces characters 2 to 5 with the
        // digit.
        val start = Math.max(eanEdit.selectionStart, 0)
        val end = Math.max(eanEdit.selectionEnd, 0)
        eanEdit.text!!.replace(Math.min(start, end), Math.max(start, end), digit.toString(), 0, 1)
        clearAllView.visibility = View.VISIBLE
    }

    fun clearInput() {
        eanEdit.setText("")
        clearAllView.visibility = View.INVISIBLE
    }

    private fun deleteLastCharacter() {
        vibrateIfEnabled()
        val start = eanEdit.selectionStart
        // With nothing before the cursor, no runnable is posted, which ends a held repeat.
        if (start == 0) {
            return
        }
        // Removes the character before the cursor. The cursor is then set one step left, because
        // setText resets the selection.
        eanEdit.setText(eanEdit.text!!.delete(start - 1, start).toString())
        eanEdit.setSelection(start - 1)

        if (eanEdit.text.toString().isEmpty()) {
            clearAllView.visibility = View.INVISIBLE
        }
        // Reposts itself, so a held button deletes once at once and then every 150 ms.
        handler.postDelayed(deleteRunnable, 150)
    }

    fun submitEan() {
        vibrateIfEnabled()
        val ean = eanEdit.text.toString()
        // Empty input is ignored, though the tap still vibrates.
        if (ean.isNotEmpty()) {
            processBarcode(ean)
        }
    }

    private fun vibrateIfEnabled() {
        if (settings.isVibrate) {
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // A 30 ms pulse. VibrationEffect needs API 26, so older devices use the deprecated
            // duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(30)
            }
        }
    }
}
