/*
 * Shows how the customer's own cart differs from the list the server returned when finishing, lets
 * the customer remove differing items, and sends the cart on again. onCreate reads the session,
 * the cart and the server diff from the intent or saved state, and initDiffList merges them into
 * old and new totals and the diff recycler. If the diff names item ids that are not in the cart,
 * initDiffList first fetches those items, which only happens once onResume has built the network
 * client. Removal scans come back through onActivityResult into removeItem, which edits the shared
 * shoppingList, diffModels and totals. When the diff counts sum to zero, checkEmptyShoppingList
 * clears the cart and calls the private finishShopping; the accept button calls the imported
 * shopping-level finishShopping function instead.
 */
package org.rennodor.scanshop.checkout

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.state.State
import form.ncore.runtime.NCISSApplication
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logDebug
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TShoppingConfiguration
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.camera.CameraActivity
import org.rennodor.scanshop.databinding.ActivityDiffBinding
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.NetworkBlocker
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.networking.registerNetworkBlocker
import org.rennodor.scanshop.networking.unregisterNetworkBlocker
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.shopping.finishShopping
import org.rennodor.scanshop.shopping.ui.ItemSelectedListener
import org.rennodor.scanshop.shopping.ui.ShoppingItemRecyclerAdapter
import org.rennodor.scanshop.support.PlayServicesChecker
import org.rennodor.scanshop.util.ShoppingListBundler
import org.rennodor.scanshop.util.formatWithCurrency
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.resetSystemBars
import org.rennodor.scanshop.util.showDialogWithResAndText
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.showToast
import org.rennodor.scanshop.util.showWaitingIndicator
import org.rennodor.scanshop.util.toastFromResource

/**
 * Subclasses supply the screen to return to and the way a removal scan is started. The activity is
 * passed as the adapter's ItemSelectedListener, and onItemSelected ignores selections.
 */
abstract class DiffBaseActivity : NCBaseActivity(), ItemSelectedListener {

    /**
     * Screen opened with the session path when the last remaining diff item is removed and the
     * customer confirms.
     */
    abstract val returnActivityClass : Class<*>

    @State(ShoppingListBundler::class)
    var shoppingList = ObservableArrayList<TItemViewModel>()

    // items with a difference, shown in the diff recycler
    private var diffModels = ObservableArrayList<TItemViewModel>()
    /**
     * Server diff entries, from saved state or the data exchange in onCreate. After a rescan,
     * initDiffList rewrites their amounts in place. The list is saved again in
     * onSaveInstanceState.
     */
    private var diffList = ArrayList<TNetworkClient.DiffItem>()

    internal lateinit var settings: TSettingsClient

    /**
     * Both are assigned in onResume and built again on each resume, so network calls only work
     * after the first onResume; onPause unregisters the blocker.
     */
    private lateinit var networkClient : TNetworkClient
    private lateinit var networkBlocker: NetworkBlocker

    /**
     * Ids the diff names that are not in shoppingList. While it is non-empty, initDiffList only
     * fetches these items and then calls itself again.
     */
    internal val missingItemIds = ArrayList<String>()

    protected val removeRequestCode = 9901
    /**
     * One of the two request codes that onActivityResult handles as a removal scan.
     */
    private val scanRequestCode     = 9902

    protected lateinit var session : TSession
    private lateinit var dataBinding : ActivityDiffBinding

    /**
     * Read from the intent extras and passed on unchanged to every screen started from here.
     */
    internal var exitCode = 0L
    /**
     * Set by finishShopping so a second call returns at once. Only the error callback resets it.
     */
    internal var finishing = false
    /**
     * Taken from the "afterRescan" extra. It changes the headline, hides the remove box, makes
     * diff amounts add to the current count, and enables the back confirmation.
     */
    private var afterRescan = false

    /**
     * Sum of finalPrice after the reset pricing run in initDiffList.
     */
    private var originalPrice = 0.0
    /**
     * The "totalPrice" extra or originalPrice, or after a rescan the sum of diffPrice. removeItem
     * lowers it.
     */
    private var newPrice = 0.0

    private var diffRecycler : RecyclerView? = null

    /**
     * Bound to the layout through setPriceData. Because the fields are observable, later set calls
     * update the view without binding again.
     */
    data class DiffPriceData(val oldPriceString : ObservableField<String>,
                             val newPriceString : ObservableField<String>,
                             val changePositive : ObservableBoolean)

    /**
     * No-argument Handler, so it posts to the looper of the thread that builds the activity. Fetch
     * and network callbacks use it for dialogs, toasts and the waiting indicator.
     */
    internal val uiHandler = Handler()

    private val oldPriceString = ObservableField<String>("")
    private val newPriceString = ObservableField<String>("")

    /**
     * True when the new total is below the old one.
     */
    private val changePositive = ObservableBoolean(false)

    /**
     * Results of the scan arrive in onActivityResult with a "barcode" extra.
     */
    abstract fun startRemoveScan()

    /**
     * Barcode from a removal scan that arrived while shoppingList was still empty. initDiffList
     * applies it at its end.
     */
    private var pendingRemoveId : String? = null

    override fun onItemSelected(item: TItemViewModel) {}

    /**
     * Sums diffCount over the cart. Example: counts 2 and 0 give 2, so nothing happens. Only a sum
     * of zero clears the cart and calls finishShopping, which then takes its empty-list branch.
     */
    private fun checkEmptyShoppingList() {
        shoppingList.forEach {
            logDebug("diffcount: " + it.diffCount.get())
        }
        if(shoppingList.map {it.diffCount.get()}.sum() == 0) {
            shoppingList.clear()
            finishShopping()
        }
    }

    /**
     * Sends the cart with diff counts and newPrice to the network client, then opens payment, a
     * rescan or this screen again. If the cart is empty or every diff count is zero, it shows a
     * dialog whose button deletes the session and opens the start screen.
     */
    private fun finishShopping() {

        // Waits for the session's init thread before branchId and the session data are read.
        session.initThread?.join()

        val region = findByBranchId(session.branchId)

        logDebug("finish shopping called")

        // Blocks a second submission while one is running.
        if(finishing) {
            logDebug("cancelling finish shopping because it is already finishing")
            return
        }
        finishing = true

        // Both checks are needed: a cart whose items all have diffCount 0 counts as empty.
        if(!shoppingList.isEmpty() && shoppingList.map {it.diffCount.get()}.sum() != 0) {

            showWaitingIndicator()

            // Each item is sent as its id with the diff count, not the original count.
            val mappedShoppingArray = shoppingList
                    .map { TNetworkClient.IdAmountPair(it.itemId, it.diffCount.get()) }

            // The assistance flag is passed through from the intent that opened this screen.
            val pendingAssistance = intent.getBooleanExtra("requestAssistance", false)
            val clubcard = settings.getClubcard(region)

            // Success callback: a non-null diff result means the server accepted the list. A null
            // result comes with new diff items to review.
            networkClient.finishShopping(
                    session.token,
                    exitCode,
                    clubcard,
                    settings.isOnlinePayAvailable,
                    newPrice,
                    mappedShoppingArray,
                    session.events,
                    session.voidedItems,
                    pendingAssistance,
                    {diffList, diffItems, arrivedTotal ->

                        if(diffList != null) {

                            logDebug("finish shopping request successful, rescan: ${diffList.rescan}, "
                            + "ageCheck: ${diffList.ageCheck}")

                            session.flush()

                            // Payment is reached only when there is no random rescan, no positive
                            // age check and no assistance request.
                            if(!diffList.rescan && diffList.ageCheck <= 0 && !diffList.assistanceRequested) {

                                // The session file is deleted only on this path. The other paths
                                // keep it because the next screen reopens it from storagePath.
                                session.storageFile.delete() // delete the session

                                val payIntent = Intent(this, PaymentActivity::class.java)
                                payIntent.putExtra("token", session.token)
                                payIntent.putExtra("nc_region", findByBranchId(session.branchId).region)
                                payIntent.putExtra("url", diffList.GoPayUrl)
                                payIntent.putExtra("nc_online_payment", session.onlinePayment)

                                startActivity(payIntent)

                            } else {
                                // Each flag that is set adds one reason, so the shopping screen
                                // can get one, two or three reasons in the order rescan, age
                                // check, assistance.
                                val reaons = ArrayList<RescanReason>()
                                if(diffList.rescan) {
                                    reaons.add(RescanReason.RANDOM)
                                    logDebug("adding rescan reason")
                                }
                                if(diffList.ageCheck > 0) {
                                    reaons.add(RescanReason.AGE_CHECK)
                                    logDebug("adding age check reason")
                                }
                                if(diffList.assistanceRequested) {
                                    reaons.add(RescanReason.ASSISTANCE)
                                    logDebug("adding assistance rescan reason")
                                }

                                val shopIntent = Intent(this, TShoppingConfiguration.getShoppingClass())

                                shopIntent.putExtra("session", session.storagePath)
                                shopIntent.putExtra("exitCode", exitCode)
                                shopIntent.putExtra("shoppingItems",
                                        StaticDataExchange.put(shoppingList))
                                shopIntent.putExtra("totalPrice", arrivedTotal)
                                shopIntent.putExtra("token", session.token)
                                shopIntent.putExtra("reasons", reaons)

                                startActivity(shopIntent)

                            }

                            // The indicator is hidden through uiHandler because this callback is
                            // not on the view code's path.
                            uiHandler.post {
                                hideWaitingIndicator()
                            }

                        } else {
                            // reopen this screen with the returned diff
                            val intent = Intent(this, this.javaClass)

                            // The server returned a new diff. This screen is opened again with the
                            // current diff counts and prices as the new originals, so the next
                            // comparison starts from them.
                            shoppingList.forEach { item ->
                                // take over the diff amounts and prices as the current ones
                                item.count.set(item.diffCount.get())
                                item.finalPrice.set(item.diffPrice.get())
                            }
                            intent.putExtra("totalPrice", arrivedTotal)
                            intent.putExtra("shoppingItems",
                                    StaticDataExchange.put(shoppingList))
                            // The new screen reads this key in onCreate as its diffList.
                            intent.putExtra("diff", StaticDataExchange.put(diffItems))
                            intent.putExtra("exitCode", exitCode)
                            intent.putExtra("session", session.storagePath)
                            session.flush()

                            startActivity(intent)
                        }

                        // Runs on both success paths, so this instance never stays under the next
                        // screen.
                        finish()
                    },

                    {errorCode, errorRes ->

                        logDebug("finish shopping request unsuccessful, errorCode: " + errorCode)

                        uiHandler.post {
                            // Error code 1000 gets the connection toast. Any other code is shown
                            // inside the could-not-finish message.
                            if(errorCode == 1000) {
                                toastFromResource(R.string.could_not_connect)
                            } else {
                                val errorMessage =
                                        getString(R.string.could_not_finish_shopping, errorCode.toString())
                                showToast(errorMessage)
                            }

                            hideWaitingIndicator()
                        }
                        // Resetting the guard lets the customer submit again after a failure.
                        finishing = false
                    })

        } else {

            logDebug("finish shopping called, but the shopping list is empty")

            // The dialog button cancels the shopping: it flushes and deletes the session and opens
            // the application's start activity.
            showDialogWithResAndText(R.string.diff_empty_list, buttonClick = {
                //cancel the shopping
                session.flush()
                session.storageFile.delete()
                val baseIntent =
                        if(application is NCISSApplication)
                            (application as NCISSApplication).getStartActivityClass(settings.nonEmptyClubcards.isEmpty())
                        else
                            null

                val startIntent = Intent(this, baseIntent)
                startActivity(startIntent)

                finish()
            })

        }

    }

    /**
     * Merges the server diff into the cart and fills the price summary and the recycler. If diff
     * ids are missing from the cart, it fetches them and returns, and the callback calls this
     * method again once the ids are cleared.
     */
    internal fun initDiffList() {
        // branchId and the session token are read only after the session's init thread has
        // finished.
        session.initThread?.join()

        val region = findByBranchId(session.branchId)

        if(missingItemIds.isNotEmpty()) {

            // Uses networkClient, so this branch needs onResume to have run. onCreate calls this
            // method only when nothing is missing.
            val storage = TItemStorage(networkClient)

            uiHandler.post {
                showWaitingIndicator()
            }

            // An empty success list shows a retry dialog and leaves missingItemIds as it was, so
            // the retry fetches the same ids.
            storage.fetch(missingItemIds, session.token, session.branchId, {success, errorData ->
                if(success.isEmpty()) { //no list
                    uiHandler.post {
                        showDialogWithResAndText(
                                R.string.item_fetch_error,
                                buttonTextResId = R.string.retry,
                                buttonClick = RetryInitDiffListAction(this))
                    }
                } else {
                    // Ids the fetch did not return are dropped after one toast, so the recursive
                    // call below cannot loop on them.
                    val stillMissing = ArrayList<String>()
                    missingItemIds.forEach { id ->
                        if(storage.contains(id)) {
                            val article = storage.get(id)
                            // Fetched items enter the cart with count 0. The diff amount then
                            // raises their diffCount, which puts them on the diff list.
                            shoppingList.add(TItemViewModel(article!!, 0))
                        } else {
                            stillMissing.add(id)
                        }
                    }
                    missingItemIds.clear()

                    if(stillMissing.isNotEmpty()) {
                        logDebug("items from server fetched, some still missing")
                        uiHandler.post {
                            toastFromResource(R.string.item_fetch_error)
                        }
                    }

                    // missingItemIds is now empty, so this call takes the merge path below.
                    initDiffList()
                }

                uiHandler.post {
                    hideWaitingIndicator()
                }
            })

            // The merge below must not run until the missing items have arrived.
            return
        }

        //init pricing calculator from the saved settings
        val totalPriceCalculator =
                TStaticConfiguration.createPricingCalculator(settings, session.currency, session.branchId)

        // Built with an extra true argument. It runs only after the diff has been merged.
        val actualCalculator =
                TStaticConfiguration.createPricingCalculator(settings, session.currency, session.branchId, true)

        // start with the diff amount equal to the original amount
        shoppingList.forEach { item -> item.diffCount.set(item.count.get()) }

        //reset price
        totalPriceCalculator.calculateTotal(shoppingList, true)


        // Each diffPrice starts as the freshly calculated finalPrice, so items without a price
        // diff keep their price.
        shoppingList.forEach { item ->  item.diffPrice.set(item.finalPrice.get())
            logDebug("${item.name} ${item.tArticle}\n ${item.finalPrice}")}



        // Example: finalPrice values 4.00 and 6.00 give an originalPrice of 10.00.
        originalPrice = shoppingList.map { it.finalPrice.get() }.sum()

        // A "totalPrice" extra, set when this screen comes from finishing or a rescan, wins over
        // the local sum.
        newPrice = if(intent.hasExtra("totalPrice")) intent.extras!!.getDouble("totalPrice")
        else originalPrice

        newPriceString.set(formatWithCurrency(newPrice, session.currency, region))
        oldPriceString.set(formatWithCurrency(originalPrice, session.currency, region))

        logDebug("new price: $newPrice, old price: $originalPrice")

        // Example: old 10.00 and new 8.50 give true. Equal totals give false.
        changePositive.set(newPrice < originalPrice)

        // Binds the three observable fields once. Later set calls change the view directly.
        dataBinding.setPriceData(DiffPriceData(oldPriceString, newPriceString, changePositive))

        val originalCounts = HashMap<String, Double>()
        // final price per item id
        shoppingList.forEach {
            originalCounts[it.itemId] = it.finalPrice.get()
        }


        // Repeated ids in the diff reach each cart item once, because items already in diffModels
        // are skipped.
        diffList.forEach {diffItem -> 
            val foundItem = shoppingList.find { item -> item.itemId == diffItem.id }

            if(foundItem != null && !diffModels.contains(foundItem)) {
                // only items from the shopping list that are not in the diff models yet

                if(afterRescan) {
                    // After a rescan the server amount counts as added items. Example: a count of
                    // 2 and an amount of 1 give 3. A null amount gives 2, which equals the count,
                    // so no amount diff follows.
                    if(diffItem.amount == null) {
                        diffItem.amount = foundItem.count.get()
                    } else {
                        diffItem.amount = diffItem.amount!! + foundItem.count.get() //calculate absolute value of added items
                    }
                }

                foundItem.totalPriceString.set(formatWithCurrency(foundItem.finalPrice.get(),
                        session.currency, region))

                // A price diff takes precedence. Example: a finalPrice of 2.49 against a diff
                // price of 1.99 sets diffPrice and the hard-price flag, and the amount is ignored.
                // Otherwise an amount unlike the count becomes diffCount.
                if (diffItem.price != null && foundItem.finalPrice.get() != diffItem.price) {
                    logDebug("adding a diff item based on different price")
                    foundItem.diffPrice.set(diffItem.price!!)
                    foundItem.diffPriceHard = true

                    foundItem.diffPriceString.set(formatWithCurrency(diffItem.price!!, session.currency, region))

                    diffModels.add(foundItem)
                } else if (diffItem.amount != null && diffItem.amount != foundItem.count.get()) {
                    logDebug("adding a diff item based on different amount")
                    foundItem.diffCount.set(diffItem.amount!!)
                    diffModels.add(foundItem)
                }

            } else {
                logDebug("item from diff not found in the shopping list or already on the list " + diffItem.id)
            }
        }

        // Recalculates finalPrice for the whole cart after the diff counts and prices are set.
        actualCalculator.calculateTotal(shoppingList, true)

        // After a rescan the shown new total is the sum of the diff prices, not the "totalPrice"
        // extra.
        if(afterRescan) {
            // save the current real price
            val currentPriceList = shoppingList.map { it.finalPrice.get() }.toTypedArray()

            // keep the current diff price
            newPrice = shoppingList.map { it.diffPrice.get() }.sum()
            newPriceString.set(formatWithCurrency(newPrice, session.currency, region))
            changePositive.set(newPrice < originalPrice)

            // restore the current real price
            shoppingList.forEachIndexed { i, item ->
                item.finalPrice.set(currentPriceList[i])
                // Writes back the prices captured after the second calculation and refreshes each
                // item's price string with them.
                item.totalPriceString.set(formatWithCurrency(currentPriceList[i],
                        session.currency, region))
            }
        }

        // The adapter shows only diffModels, not the whole cart.
        diffRecycler = findViewById(R.id.diff_recycler)

        val adapter = ShoppingItemRecyclerAdapter(
                diffModels,
                TStaticConfiguration.createShoppingListItemLayout(), this)

        diffRecycler?.adapter = adapter

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        diffRecycler?.layoutManager = manager

        // Runs a removal that arrived before the cart was filled. If the id is not found, a toast
        // is shown.
        if(pendingRemoveId != null) {
            val removeModel = shoppingList.find { it.itemId == pendingRemoveId }

            if(removeModel == null) toastFromResource(R.string.diff_remove_not_found)
            else removeItem(removeModel)
        }

        // An empty diff, for example when every diff count is zero, leads straight on to
        // finishShopping.
        checkEmptyShoppingList()
    }

    /**
     * Only items on the diff list can be removed. Any other item gets a not-found toast.
     */
    private fun removeItem(model: TItemViewModel) {
        session.initThread?.join()

        val region = findByBranchId(session.branchId)

        // Removing the last item in the cart needs confirmation, because the customer then leaves
        // this screen.
        if(diffModels.contains(model) && shoppingList.size == 1) {

            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.diff_last_item_removed)).apply {
                setPositiveButton(R.string.yes) { _, _ ->
                    //remove the item from session
                    session.removeAllItems(model.itemId, model.count.get())
                    // The change is flushed before the return screen opens it from the session
                    // path.
                    session.flush()

                    val intentRet = Intent(this@DiffBaseActivity, returnActivityClass)
                    // The session path goes under the key "tsession" here, while the other screens
                    // started from this class get "session".
                    intentRet.putExtra("tsession", session.storagePath)
                    intentRet.putExtra("firstItem", false)

                    startActivity(intentRet)

                    finish()
                }
                // Cancel only closes the dialog. Nothing is removed.
                setNegativeButton(android.R.string.cancel) { _, _ ->

                }
                show()
            }

        } else if(diffModels.contains(model)) {
            //remove the item from session
            session.removeAllItems(model.itemId, model.count.get())

            //remove from new price
            newPrice -=  model.diffPrice.get()

            // Example: a newPrice of 12.00 minus a diffPrice of 3.50 gives 8.50. The "lower than
            // before" flag is then checked again.
            newPriceString.set(formatWithCurrency(newPrice, session.currency, region))

            changePositive.set(newPrice < originalPrice)

            // The model is removed from both lists. The adapter shares diffModels and is told to
            // redraw.
            shoppingList.remove(model)
            diffModels.remove(model)

            diffRecycler?.adapter?.notifyDataSetChanged()

            checkEmptyShoppingList()
        } else {
            toastFromResource(R.string.remove_failed_item_not_found)
        }
    }

    /**
     * Handles results from removal scans. The Play Services check result instead starts the
     * removal scan again.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // The scanned barcode is compared directly with item ids.
        if(requestCode == CameraActivity.RequestCode.PRODUCT_REMOVE.ordinal || requestCode == scanRequestCode) {
            if(resultCode == Activity.RESULT_OK && intent != null) {
                val itemId = intent.getStringExtra("barcode")
                logDebug("removing product, barcode: $itemId")

                val found = shoppingList.find { it.itemId == itemId }

                // The cart can still be empty while missing items are being fetched, so the id is
                // kept for initDiffList.
                if(shoppingList.isEmpty()) {
                    pendingRemoveId = itemId
                    return
                } else if(found == null) {
                    toastFromResource(R.string.diff_remove_not_found)
                    return
                }

                removeItem(found!!)
            }
        } else if(requestCode == PlayServicesChecker.minVersion) {
            // The request code compared here is PlayServicesChecker.minVersion.
            startRemoveScan()
        }
    }

    /**
     * Only a connected device after a rescan gets the cancel question. In every other case the
     * press does nothing, because super is not called.
     */
    override fun onBackPressed() {
        // ask before cancelling the shopping
        if(networkBlocker.connected && afterRescan) {
            val question = getString(R.string.cancel_shopping_confirmation)
            showMessageDialog(question, null, {
                //cancel the shopping
                val baseIntent =
                        if(application is NCISSApplication)
                            (application as NCISSApplication).getStartActivityClass(settings.nonEmptyClubcards.isEmpty())
                        else
                            null

                val startIntent = Intent(this, baseIntent)
                startActivity(startIntent)

                finish()
            })
        }
    }

    /**
     * Order matters: the session path and cart come from saved state or the intent, then the diff.
     * missingItemIds is derived from both before initDiffList may run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = TSettingsClient.instance

        resetSystemBars(settings)
        dataBinding = DataBindingUtil.setContentView(this, R.layout.activity_diff)

        // The intent must carry extras, including "exitCode".
        exitCode = intent.extras!!.getLong("exitCode")

        // A recreated screen takes the path it saved. A new one needs the "session" extra.
        val sessionPath = if(savedInstanceState != null) savedInstanceState.getString("session")!!
        else intent.getStringExtra("session")!!
        session = TSession.fromSerializable(sessionPath, filesDir, this)

        // only fill the shopping list data structue, if it has to be created
        // otherwise it has been restored by the @State handling already
        if(savedInstanceState == null) {
            // The cart entry is removed from the exchange once read, so a recreated screen depends
            // on the @State copy.
            val id = intent.getStringExtra("shoppingItems")!!
            val shoppingItemsFromIntent = StaticDataExchange.get(id)
            StaticDataExchange.remove(id)

            // If the stored value is not an ArrayList, the cart stays empty. The items are copied
            // into shoppingList.
            val itemArray = shoppingItemsFromIntent as? ArrayList<TItemViewModel>

            itemArray?.let { shoppingList.addAll(ArrayList(it)) }
        }

        // afterRescan stays false unless the extra is present.
        if(intent.hasExtra("afterRescan")) {
            afterRescan = intent.getBooleanExtra("afterRescan", false)
        }

        if(afterRescan) {
            findViewById<TextView>(R.id.diff_headline).setText(R.string.diff_after_rescan_headline)
        } else {
            // Without a rescan, the green text becomes a normal description and the red text is
            // hidden.
            findViewById<TextView>(R.id.diff_headline).setText(R.string.diff_normal_headline)
            findViewById<TextView>(R.id.diff_text_green).setText(R.string.diff_normal_desc)
            findViewById<TextView>(R.id.diff_text_green).setTextColor(Color.parseColor("#222222"))
            findViewById<TextView>(R.id.diff_text_red).visibility = View.INVISIBLE
        }

        // The saved diff is preferred over the exchange entry, and the entry is removed after
        // either read.
        if(intent.hasExtra("diff")) {
            val diffKey = intent.getStringExtra("diff")!!
            // a recreated screen reads the diff it saved: the exchange hands it out once
            val diffFromIntent = savedInstanceState?.getSerializable("diff") ?: StaticDataExchange.get(diffKey)
            StaticDataExchange.remove(diffKey)

            // Any other stored value leaves diffList empty.
            if(diffFromIntent is ArrayList<*>) {
                diffList = diffFromIntent as ArrayList<TNetworkClient.DiffItem>
            }
        }


        //get list of ids that are not in shopping list yet (according to the server diff)
        missingItemIds.addAll(diffList.filter { diff -> shoppingList
                .find { item -> item.itemId == diff.id } == null
        }.map { elem -> elem.id })

        (findViewById<View>(R.id.diff_accept) as? Button)?.transformationMethod = null
        // The accept button passes the current cart, newPrice and the assistance flag to the
        // imported finishShopping function, not to the private method above.
        findViewById<View>(R.id.diff_accept).also {
            it.setOnClickListener {
                finishShopping(networkClient, session, exitCode, findByBranchId(session.branchId), settings.isOnlinePayAvailable,
                        newPrice, shoppingList, intent.getBooleanExtra("requestAssistance", false), false, null, 1, {}, {})
            }
        }

        val removeClickBox = findViewById<View>(R.id.diff_remove_clickbox)

        // After a rescan no removal scan can be started from this screen.
        if(afterRescan) {
            removeClickBox.visibility = View.GONE
        } else {
            removeClickBox.setOnClickListener {
                startRemoveScan()
            }
        }

        // When ids are missing, initDiffList waits for onResume, which creates the network client
        // the fetch needs.
        if(missingItemIds.isEmpty()) {
            initDiffList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Writes the session back to its storage path when the screen is destroyed.
        session.flush()
    }

    public override fun onPause() {
        super.onPause()
        // Pairs with the register call in onResume.
        unregisterNetworkBlocker(networkBlocker)
    }

    public override fun onResume() {
        super.onResume()
        // A new blocker and client on each resume replace the ones unregistered in onPause.
        networkBlocker = registerNetworkBlocker()
        networkClient = TNetworkClient(this, networkBlocker)

        // Starts or repeats the fetch of diff items that are missing from the cart.
        if(missingItemIds.isNotEmpty()) {
            initDiffList()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the session path and diff for onCreate. The cart is saved separately through
        // @State.
        outState.putString("session", session.storagePath)
        outState.putSerializable("diff", diffList)
    }
}
