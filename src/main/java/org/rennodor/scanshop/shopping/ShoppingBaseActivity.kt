/*
 * Base activity for the shopping screen. It builds the session, item storage, network client and
 * ShoppingViewModel in onCreate, binds them to the configured shopping UI, and answers the view
 * model's listener callbacks with toasts, dialogs, sounds or activity launches. Most callbacks
 * wrap their UI work in runOnUiThread, so they can be invoked from any thread. The lifecycle
 * methods pair up: onPause unregisters the network blocker and stops the expiration checks, and
 * onResume registers and schedules them again. The session survives recreation through the storage
 * path saved in onSaveInstanceState and read back in onCreate.
 */
package org.rennodor.scanshop.shopping

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.databinding.Observable
import com.evernote.android.state.State
import form.ncore.runtime.NCAnalytics
import form.ncore.runtime.NCISSApplication
import form.ncore.runtime.logDebug
import org.rennodor.scanshop.DiffActivity
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TShoppingConfiguration
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.checkout.PaymentActivity
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.BR
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.ui.ItemSelectedListener
import org.rennodor.scanshop.util.ExpirationDialogInteface
import org.rennodor.scanshop.util.ExpirationUtil
import org.rennodor.scanshop.util.localizeIfChanged
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showDialogWithResIds
import org.rennodor.scanshop.util.showMessage
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.showToast
import org.rennodor.scanshop.util.toastFromResource

/**
 * Subclasses inherit every listener implementation below; session, networkBlocker and viewModel
 * can be read from outside but are only assigned inside this class.
 */
abstract class ShoppingBaseActivity : NCBaseActivity(), ItemSelectedListener, ExpirationDialogInteface, ShoppingViewModel.ShoppingViewModelListener {
    var session: TSession? = null
        private set
    /**
     * Null between onPause and onResume; onBackPressed treats a null blocker as not disconnected.
     */
    var networkBlocker: NetworkBlocker? = null
        private set
    private lateinit var networkClient: TNetworkClient
    private lateinit var expirationUtil: ExpirationUtil
    private var mediaPlayer: MediaPlayer? = null
    var viewModel: ShoppingViewModel? = null
        private set
    /**
     * Together with numberPicker, this lets chooseCount update an already open picker instead of
     * stacking a second dialog.
     */
    private var dialog: AlertDialog? = null
    private var numberPicker: NumberPicker? = null

    /**
     * Marked for saving across recreation; onCreate reuses a restored storage and only rewires its
     * network client.
     */
    @State
    var itemStorage: TItemStorage? = null
    /**
     * Passed to localizeIfChanged on every resume.
     */
    private val handler = Handler()

    /**
     * Access to persisted preferences.
     */
    protected val settings: TSettingsClient = TSettingsClient

    /**
     * Shopping UI provided by the configuration.
     */
    private val shoppingUi = TShoppingConfiguration.getUI()

    // SOUND API
    /**
     * Plays the given resource identifier once or optionally as loop.
     * @param resId: The id to the resource (e.g. R.raw.resource)
     * @param loop: If enabled the sound is playing as a loop until the method releaseLoopingPlayer() is called
     */
    protected fun playSound(resId: Int, loop: Boolean = false) {
        // Does nothing when sound is off; otherwise the previous player is released first, so at
        // most one player is held at a time.
        if (settings.isSound) {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, resId)
            mediaPlayer?.start()
            mediaPlayer?.isLooping = loop
        }
    }

    /**
     * Releases the MediaPlayer if we are currently playing a loop.
     */
    protected fun releaseLoopingPlayer() {
        // Only a looping player is released here; a one-shot player stays until the next playSound
        // call or onDestroy.
        if (settings.isSound) {
            if (mediaPlayer?.isLooping == true) {
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }
    }

    override fun showPaymentDialog(bundle: Bundle) {
        // The bundle replaces all extras; finishing afterwards removes this activity, so back does
        // not return to it.
        val intent = Intent(this, DiffActivity::class.java)
        intent.replaceExtras(bundle)
        runOnUiThread {
            startActivity(intent)
            finish()
        }
    }

    /**
     * Called by the UI: item has been selected in list
     */
    override fun onItemSelected(item: TItemViewModel) {
        // Setting the field fires the property callback registered in onCreate, which shows the
        // item's details.
        viewModel?.selectedItem?.set(item)
    }

    override fun showMessage(title: String, message: String) {
        runOnUiThread {
            showToast(getString(R.string.finish_shopping_retry, title, message))
        }
    }

    override fun showPromotionHint() {
        runOnUiThread {
            playSound(R.raw.discount)
        }
    }

    override fun showError(statusCode: Int) {
        runOnUiThread {
            showToast(getString(R.string.could_not_finish_shopping, statusCode.toString()))
            playSound(R.raw.error_beep)
        }
    }

    override fun showUnknownItem() {
        runOnUiThread {
            showDialogWithResIds(R.string.item_not_found, R.string.error)
            playSound(R.raw.error_beep)
        }
    }

    override fun requestEmployeeCode(callback: (Boolean) -> Unit) {
        // The callback is stored in the UI and invoked from there later with the confirmation
        // result.
        shoppingUi.setConfirmCallback(callback)
    }

    override fun showScanner() {
        val intent = Intent(this, AddByEanActivity::class.java)
        // The storage goes in as the value returned by StaticDataExchange.put, not as the object
        // itself.
        intent.putExtra("itemStorage", StaticDataExchange.put(itemStorage?.storage))
        intent.putExtra("token", session?.token)
        intent.putExtra("branchId", session?.branchId)
        startActivityForResult(intent, 9966)
    }
    override fun showRescanDialog(bundle: Bundle) {
        // Same launch-and-finish pattern as showPaymentDialog, with the target activity taken from
        // the configuration.
        val intent = Intent(this, TShoppingConfiguration.firstItemActivity)
        intent.replaceExtras(bundle)
        runOnUiThread {
            startActivity(intent)
            finish()
        }
    }

    override fun onExtend() {
        // Starts a looping sound; it keeps playing until onExpired or onPause calls
        // releaseLoopingPlayer.
        playSound(R.raw.timeout_expired, true)
    }

    override fun confirmTotal(oldPrice: String, newPrice: String, callback: () -> Unit) {
        runOnUiThread {
            // The callback runs only when the dialog's button is clicked.
            showMessage(getString(R.string.employee_discount_dialog, oldPrice, newPrice), buttonClick = callback)
        }
    }

    override fun showInvalidArticles(localizedItems: String) {
        runOnUiThread {
            showMessage(getString(R.string.not_for_sale_dialog, localizedItems))
            playSound(R.raw.error_beep)
        }
    }

    override fun showArticleMessage(itemsString: String?) {
        runOnUiThread {
            // A null text falls back to the generic not-for-sale resource string.
            if (itemsString != null) {
                showMessage(itemsString)
            } else {
                showDialogWithResAndText(R.string.item_not_for_sale)
            }
            playSound(R.raw.error_beep)
        }
    }

    override fun showEmptyListError() {
        runOnUiThread {
            toastFromResource(R.string.no_items_in_list)
            playSound(R.raw.error_beep)
        }
    }

    override fun onEmployeeCodeScannedError() {
        runOnUiThread {
            showDialogWithResAndText(R.string.employee_discount_error)
            playSound(R.raw.error_beep)
        }
    }


    override fun onItemRemoved(item: TItemViewModel?) {
        // For a count of 2 and an article named Milk, the text inserted into the item_removed
        // string is "2x Milk".
        if (item != null) {
            runOnUiThread {
                showToast(getString(R.string.item_removed, "${item.count.get()}x ${item.tArticle.name}"))
                playSound(R.raw.item_remove)
            }
        } else {
            showDialogWithResAndText(R.string.remove_failed_item_not_found)
            playSound(R.raw.error_beep)
        }

    }

    override fun onShowMessageInfo(messageId: Int) {
        runOnUiThread {
            showDialogWithResAndText(messageId)
        }
    }

    override fun onShowMessageConfirmation(messageId: Int, item: TItemViewModel) {
        runOnUiThread {
            showMessageDialog(
                    text = getString(messageId),
                    title = getString(R.string.confirm_item_purchase),
                    positiveClick = RemoveItemAction(this, item))
        }
    }


    override fun onAgeLimitRaised(newAge: Int) {
        runOnUiThread {
            showMessage(getString(R.string.age_limit_raised_alert, newAge))
        }
    }
    override fun showPriceCheckNotFound() {
        runOnUiThread {
            toastFromResource(R.string.could_not_connect)
        }
    }

    override fun showItemScanPrompt() {
        runOnUiThread {
            showDialogWithResAndText(R.string.first_item_error)
            playSound(R.raw.error_beep)
        }

    }

    override fun showShelfCodeMessage() {
        runOnUiThread {
            showDialogWithResIds(R.string.wrong_code, R.string.error)
            playSound(R.raw.error_beep)
        }
    }

    override fun showWeightZero() {
        runOnUiThread {
            showDialogWithResAndText(R.string.weighted_item_without_weight)
            playSound(R.raw.error_beep)
        }
    }

    override fun chooseCount(initialValue: Int, callback: (value: Int) -> Unit) {
        logDebug("multipack scanned, showing numberpicker, hiding old dialog? ${dialog != null}")
        // When a picker dialog is open, only its value changes; the callback passed in this call
        // is dropped, and the earlier dialog's callback receives the value on OK.
        if (this.dialog != null && this.dialog!!.isShowing) {
            // dialog already showing: only update the value
            numberPicker?.value = initialValue
            return
        }
        numberPicker = NumberPicker(this)
        val np = numberPicker!!
        // The range is set before the value, so an initialValue outside 1..50 is clamped to that
        // range, e.g. 60 becomes 50.
        np.minValue = 1
        np.maxValue = 50
        np.wrapSelectorWheel = false
        np.value = initialValue
        val frameLayout = FrameLayout(this)
        frameLayout.addView(np, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER))
        // Keeps the picker's inner text field from taking focus, so the count is chosen with the
        // wheel.
        np.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val builder = AlertDialog.Builder(this)
        // Only the positive button reports a value; cancel simply dismisses without calling back.
        dialog = builder
                .setView(frameLayout)
                .setTitle(R.string.spinner_text)
                .setPositiveButton(android.R.string.ok) { _, _ -> callback(np.value) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    override fun onExpired() {
        releaseLoopingPlayer()
    }
    override fun openPayment(bundle: Bundle) {
        val intent = Intent(this, PaymentActivity::class.java)
        intent.replaceExtras(bundle)
        runOnUiThread {
            startActivity(intent)
            finish()
        }
    }

    override fun onSessionDiscarded() {
        // A start screen is opened only while the app is in the foreground; its class depends on
        // whether any non-empty clubcards are stored.
        if (isAppInForeground()) {
            val activityClass = (if (application is NCISSApplication) {
                (application as NCISSApplication).getStartActivityClass(settings.nonEmptyClubcards.isEmpty())
            } else {
                // If the application is not NCISSApplication, or it returns no class, the activity
                // just finishes without starting anything.
                null
            }) ?: return finish()
            startActivity(Intent(this, activityClass))
        }
        finish()
    }

    override fun addArticle(articleToAdd: TArticle) {
        val intent = Intent(this, PriceCheckActivity::class.java)
        intent.putExtra("branchId", session?.branchId)
        intent.putExtra("currency", session?.currency)
        intent.putExtra("article", articleToAdd)
        // The result arrives in onActivityResult under the same request code, and an item is added
        // on RESULT_FIRST_USER.
        startActivityForResult(intent, 9671)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // initialize network blocker
        this.networkBlocker = networkBlocker ?: registerNetworkBlocker()
        // initialize network client with network blocker
        networkClient = TNetworkClient(this, networkBlocker!!)

        // update net client if already initialized, otherwise initialize it
        itemStorage?.setup(networkClient) ?: run { itemStorage = TItemStorage(networkClient) }

        // set system bar colors for styled activities
        resetSystemBars(settings)

        // True only on a fresh start whose intent carries firstItem set to true; on recreation it
        // is always false.
        val isFirstItem = intent.hasExtra("firstItem") && savedInstanceState == null && intent.getBooleanExtra("firstItem", true)
        // On recreation the storage path saved in onSaveInstanceState is used; on a fresh start
        // the intent must carry a tsession string, or the !! throws.
        session = if (savedInstanceState?.containsKey("tsession") == true) {
            val st = savedInstanceState.getSerializable("tsession") as String
            TSession.fromSerializable(st, filesDir, this)
        } else {
            TSession.fromSerializable(intent.getStringExtra("tsession")!!, filesDir, this)
        }

        viewModel = ShoppingViewModel(session, itemStorage!!, settings, networkClient, this, isFirstItem)

        // base views
        val binding = shoppingUi.createBinding(this, viewModel!!)
        // Binds the view model's session view and selected item holder into the layout variables.
        binding.setVariable(BR.session, viewModel?.materializedView)
        binding.setVariable(BR.itemViewModel, viewModel?.selectedItem)

        // only analytics if we arrive here by dashboard
        if (!intent.getBooleanExtra("firstItem", false)) {
            // Runs unless the intent has firstItem set to true; it requires session to be non-null
            // because of the !! uses.
            NCAnalytics.trackSessionStart(
                    NCAnalytics.UserSettingsMetadata(
                            settings.isVibrate,
                            settings.isSound,
                            settings.deviceId,
                            settings.getClubcard(viewModel!!.storeRegion),
                            settings.getFastPayment()),
                    NCAnalytics.StartsessionMetadata(
                            session!!.branchId,
                            settings.getDeviceLocation().lat,
                            settings.getDeviceLocation().lng,
                            session!!.token,
                            session!!.currency,
                            session!!.onlinePayment),
                    true
            )
        }
        // viewModel was assigned just above, so this block runs and expirationUtil is initialized
        // before onPause, onResume and onDestroy use it.
        viewModel?.let {
            expirationUtil = ExpirationUtil(this, session, it, this.application, this, this)
            expirationUtil.scheduleCheck()
        }

        // Keeps the UI in step with the selection: a non-null item shows its details, and null
        // clears them.
        viewModel?.selectedItem?.addOnPropertyChangedCallback(object: Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, property: Int) {
                val item = viewModel?.selectedItem?.get()
                if (item != null) {
                    logDebug("showing details")
                    shoppingUi.showItem(item)
                } else {
                    shoppingUi.clearItems()
                }
            }
        })

        // Lets the view model's loading flag observe this activity.
        viewModel?.loadingFlag?.addActivityObserver(this)

    }

    override fun onDestroy() {
        logDebug("ShoppingBaseActivity onDestroy")
        // The session is flushed before its handler is unregistered.
        session?.flush()
        session?.unregisterHandler()
        expirationUtil.cancelCheck()
        mediaPlayer?.release()
        super.onDestroy()
    }

    override fun onPause() {
        logDebug("ShoppingBaseActivity onPause")
        releaseLoopingPlayer()
        super.onPause()
        // The blocker is dropped after the superclass pause and set to null, so onResume registers
        // a fresh one.
        unregisterNetworkBlocker(networkBlocker)
        networkBlocker = null
        // Both timers and the scheduled check stop while paused; onResume only calls scheduleCheck
        // again.
        expirationUtil.stopTimers()
        expirationUtil.cancelCheck()
    }

    override fun onResume() {
        logDebug("ShoppingBaseActivity onResume")
        super.onResume()
        // Checks whether the language changed while away and applies the change through the
        // handler.
        localizeIfChanged(this, handler, false)
        if (networkBlocker == null) {
            networkBlocker = registerNetworkBlocker()
        }
        expirationUtil.scheduleCheck()
    }

    override fun onBackPressed() {
        // With the blocker disconnected or nothing selected, the task moves to the background
        // instead of finishing; otherwise back just clears the selection.
        if (networkBlocker?.connected == false || viewModel?.selectedItem?.get() == null) {
            moveTaskToBack(true)
        } else {
            viewModel?.selectedItem?.set(null)
        }
    }

    /**
     * Could be back from CameraActivity or the price check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result from addArticle: a missing itemPath is passed as "" and a missing count as 0.
        if (requestCode == 9671) {
            if (resultCode == RESULT_FIRST_USER) {
                viewModel?.addItem(data?.getStringExtra("itemPath") ?: "", data?.getIntExtra("count", 0) ?: 0)
            }
        } else if (requestCode == CameraActivity.RequestCode.PRICE_CHECK.ordinal) {
            if (resultCode == RESULT_OK) {
                viewModel?.onBarcodeScanned(data?.getStringExtra("barcode") ?: return)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // pass session file over activity life cycles
        outState.putSerializable("tsession", session?.storagePath)
    }

    companion object {
        private const val REQUEST_CODE = 9915
    }
}
