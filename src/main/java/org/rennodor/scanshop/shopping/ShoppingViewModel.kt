/*
 * View model for the shopping screen. It builds a materialized view over the session's items and
 * reacts to that view's callbacks: items added or removed, and reset start and end. It sends
 * results and prompts to the listener. Finishing runs through finishShopping: a zero price while
 * loading is deferred through pendingExitCode until onResetEnd, a discount is confirmed by the
 * user, and finishWithHelper hands off to the activity. sendFinishShopping posts the list and
 * sends its result to rescan, invalid-article, payment or payment-dialog handling. The finished
 * flag, loadingFlag, assistanceRequested and the nullable session are state shared by these paths.
 */
package org.rennodor.scanshop.shopping

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logDebug
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.checkout.RescanReason
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.events.TSessionMaterializedView
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TArticle
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.LoadingFlag
import org.rennodor.scanshop.util.formatWithCurrency

/**
 * The session must be non-null at construction, because init dereferences it with !!. When
 * initialItemPending is true, the first onResetEnd shows the first listed item as if it had just
 * been scanned.
 */
class ShoppingViewModel(
    var session: TSession?,
    internal val itemStorage: TItemStorage,
    private val settings: TSettingsClient,
    private val networkClient: TNetworkClient,
    internal val listener: ShoppingViewModelListener,
    private var initialItemPending: Boolean
) : NCIShoppingInterface, TSessionMaterializedView.MaterializedViewChangeListener {
    interface ShoppingViewModelListener {
        fun showError(@StringRes msg: Int)
        fun showUnknownItem()
        fun requestEmployeeCode(callback: (Boolean) -> Unit)
        fun showScanner()
        fun showRescanDialog(arguments: Bundle)
        fun showPaymentDialog(arguments: Bundle)
        fun confirmTotal(original: String, discounted: String, callback: () -> Unit)
        fun showInvalidArticles(articleList: String)
        fun showMessage(message: String, messageHtml: String)
        fun showArticleMessage(message: String?)
        fun showEmptyListError()
        fun onSessionDiscarded()
        fun addArticle(article: TArticle)
        fun showCheckoutHint()
        fun showPromotionHint()
        fun showItemScanPrompt()
        fun showPriceCheckNotFound()
        fun chooseCount(max: Int, callback: (Int) -> Unit)
        fun openPayment(arguments: Bundle)
        fun showShelfCodeMessage()
        fun showDetailsClosed()
        fun showPriceCheck()
        fun onAgeLimitRaised(age: Int)
        fun onEmployeeCodeScannedError()
        fun onItemRemoved(item: TItemViewModel?)
        fun onShowMessageConfirmation(iMsgId: Int, item: TItemViewModel)
        fun onShowMessageInfo(iPosId: Int)
        fun showWeightZero()
    }

    companion object

    /**
     * Holds an exit code requested while the list was still loading and the price read 0.0. It is
     * replayed by onResetEnd and finishPendingShopping.
     */
    private var pendingExitCode: Long? = null
    /**
     * Set once a finish result has been handled, or by the helper's success callback. It makes
     * later results no-ops and blocks finishAfterCodeScan. It is reset only when the backend
     * reports invalid articles, so the user can finish again.
     */
    internal var finished = false
    /**
     * True only for the duration of addItem's insertItem call, so onItemAdded callbacks raised
     * during that call skip showItemDetails.
     */
    private var itemInserted = false
    /**
     * lastSelectedItem keeps the most recent non-null selection, so it survives selectedItem being
     * cleared.
     */
    val selectedItem = ObservableField<TItemViewModel>()
    val lastSelectedItem = ObservableField<TItemViewModel>()

    val loadingFlag = LoadingFlag()
    internal val assistanceRequested = ObservableBoolean(false)
    var materializedView: TSessionMaterializedView? = null
        private set

    val storeRegion: NCStoreRegion

    private val shopName: ObservableField<String>

    init {
        // The region is looked up here for the view and looked up again for storeRegion with the
        // same branch id.
        val region = findByBranchId(session!!.branchId)
        materializedView = TSessionMaterializedView(
            this,
            session!!,
            itemStorage,
            settings,
            region
        )
        storeRegion = findByBranchId(session!!.branchId)
        shopName = ObservableField(session!!.shopName)

        // Only non-null selections that differ from the stored one are copied. Setting
        // selectedItem to null therefore leaves lastSelectedItem unchanged.
        selectedItem.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, propertyId: Int) {
                val detailsOpened = selectedItem.get()

                if (detailsOpened != null && detailsOpened != lastSelectedItem.get()) {
                    logDebug("changing last selected item")
                    lastSelectedItem.set(detailsOpened)
                }
            }
        })
    }

    internal fun finishShopping(exitCode: Long) {
        logDebug("finish shopping called")
        // A 0.0 price means either the list is still loading or it is empty. With loadingFlag true
        // and nothing pending, the code is stored and the method returns. onResetEnd then clears
        // the flag and calls back in, and a price still at 0.0 reaches the empty-list error below.
        if (materializedView?.price == 0.0) { // If price is 0.0, app may not be ready yet, so set the exit code to be handled in onResetEnd()
            // Only the first deferral is stored. If a code is already pending, or nothing is
            // loading, a 0.0 price is treated as an empty list.
            if (pendingExitCode == null && loadingFlag.get()) {
                logDebug("price not initialized")
                pendingExitCode = exitCode
                return
            }

            // user created empty shopping list
            if (materializedView?.price == 0.0) {
                logDebug("finish shopping called, but the shopping list is empty")
                listener.showEmptyListError()
                return
            }
        }

        val storeCurrency = session!!.currency
        val discountCalculator = TStaticConfiguration.createPricingCalculator(
            settings,
            storeCurrency,
            session!!.branchId
        )

        // When a discount applies, both formatted totals go to confirmTotal. Finishing continues
        // only from its callback, and then with the discounted total; otherwise the undiscounted
        // price is used.
        if (discountCalculator.isDiscountApplicable(materializedView!!.shoppingList)) {
            val discountedPrice = discountCalculator.calculateTotal(
                materializedView!!.shoppingList,
                true
            )
            listener.confirmTotal(
                formatWithCurrency(materializedView!!.price, session!!.currency, storeRegion),
                formatWithCurrency(discountedPrice, session!!.currency, storeRegion)
            ) { finishWithHelper(exitCode, discountedPrice) }
        } else {
            finishWithHelper(exitCode, materializedView!!.price)
        }
    }

    // the routing of FinishShoppingHelper (the fullest of the copies) on the shopping screen
    private fun finishWithHelper(exitCode: Long, total: Double) =
        (listener as NCBaseActivity).finishShopping(networkClient, session!!, exitCode, storeRegion,
            settings.isOnlinePayAvailable, total, materializedView!!.shoppingList, assistanceRequested.get(),
            false, itemStorage, 1, { finished = true }, {})

    /**
     * iAttempt is handed to the failure callback together with the exit code and total.
     * loadingFlag is set here and cleared at the end of the non-null result branch.
     */
    internal fun sendFinishShopping(exitCode: Long, total: Double, iAttempt: Int = 1) {
        // sends shopping list to backend
        loadingFlag.set(true)
        val shoppingList = materializedView!!.shoppingList
        // One id/count pair per shopping-list entry, with the count read from its observable at
        // send time.
        val items: MutableList<TNetworkClient.IdAmountPair> =
            ArrayList(shoppingList.size)
        for (itemModel in shoppingList) {
            items.add(
                TNetworkClient.IdAmountPair(itemModel.itemId, itemModel.count.get())
            )
        }
        networkClient.finishShopping(session!!.token,
            exitCode,
            settings.getClubcard(storeRegion),
            settings.isOnlinePayAvailable,
            total,
            items,
            session!!.events,
            session!!.voidedItems,
            assistanceRequested.get(),
            { finishShoppingResult: TNetworkClient.FinishShoppingResult?, diffItems: ArrayList<TNetworkClient.DiffItem>?, price: Double? ->
                if (!finished) {
                    // Only the first result handled while finished is false takes effect; later
                    // results are ignored.
                    finished = true
                    val arguments: Bundle
                    if (finishShoppingResult != null) {

                        logDebug("finish shopping request successful, rescan: " + finishShoppingResult.rescan + ", ageCheck: " + finishShoppingResult.ageCheck)
                        // Any one flag triggers the rescan dialog. Example: rescan false, ageCheck
                        // 18, assistance false gives reasons [AGE_CHECK].
                        if (finishShoppingResult.rescan || finishShoppingResult.ageCheck > 0 || finishShoppingResult.assistanceRequested) {
                            // The session is marked for rescan and flushed before its storagePath
                            // is put into the arguments.
                            session?.rescan()
                            session?.flush()

                            val reasons = ArrayList<RescanReason>()
                            if (finishShoppingResult.rescan) {
                                reasons.add(RescanReason.RANDOM)
                                logDebug("adding rescan reason")
                            }
                            if (finishShoppingResult.ageCheck > 0) {
                                reasons.add(RescanReason.AGE_CHECK)
                                logDebug("adding age check reason")
                            }
                            if (finishShoppingResult.assistanceRequested) {
                                reasons.add(RescanReason.ASSISTANCE)
                                logDebug("adding assistance rescan reason")
                            }

                            arguments = Bundle()
                            arguments.putString("token", session!!.token)
                            arguments.putSerializable("reasons", reasons)
                            arguments.putString("session", session!!.storagePath)
                            arguments.putLong("exitCode", exitCode)
                            // The shopping list travels as the key string returned by
                            // StaticDataExchange.put, not inside the Bundle itself.
                            arguments.putString("shoppingItems",
                                StaticDataExchange.put(
                                    materializedView!!.shoppingList
                                )
                            )
                            arguments.putSerializable("totalPrice", price)
                            listener.showRescanDialog(arguments)
                        } else if (finishShoppingResult.invalidArticleIds.isNotEmpty()) {
                            // The finished flag is cleared so another finish attempt is accepted
                            // once the user sees the list. The list holds the invalid ids, one per
                            // line, mapped through ItemSecondNameTransform.
                            finished = false
                            listener.showInvalidArticles(finishShoppingResult.invalidArticleIds.joinToString(
                                separator = "\n",
                                transform = ItemSecondNameTransform(this)
                            ))
                        } else {
                            // Success path: the payment URL and online-payment data go to
                            // openPayment. Only after that is the session flushed and its storage
                            // file deleted.
                            arguments = Bundle()
                            arguments.putString("token", session!!.token)
                            arguments.putString("url", finishShoppingResult.GoPayUrl)
                            arguments.putSerializable("nc_online_payment", session?.onlinePayment)
                            arguments.putString("nc_region",
                                findByBranchId(session!!.branchId).region)
                            listener.openPayment(arguments)

                            session?.flush()
                            session?.storageFile?.delete()
                        }
                        // Clears loading after whichever of the three non-null branches ran.
                        loadingFlag.set(false)
                    } else {
                        // A null result opens a cancellable payment dialog built from the price
                        // and diff items passed to the callback. The session is flushed and then
                        // dropped, so later calls here that use session!! would throw.
                        arguments = Bundle()
                        arguments.putSerializable("totalPrice", price)
                        arguments.putString("shoppingItems",
                            StaticDataExchange.put(
                                materializedView!!.shoppingList
                            )
                        )
                        arguments.putString("diff", StaticDataExchange.put(diffItems))
                        arguments.putLong("exitCode", exitCode)
                        arguments.putString("session", session!!.storagePath)
                        arguments.putBoolean("cancellable", true)
                        arguments.putBoolean("requestAssistance", assistanceRequested.get())
                        listener.showPaymentDialog(arguments)
                        session?.flush()
                        session = null
                    }
                }
            }, FinishShoppingFailedCallback(
                iAttempt, this, exitCode, total
            ))
    }

    /**
     * Selecting the item also updates lastSelectedItem through the init callback. A multipack
     * article immediately opens the count chooser.
     */
    private fun showItemDetails(itemModel: TItemViewModel) {
        selectedItem.set(itemModel)
        if (itemModel.hasInactivePromotions()) {
            listener.showPromotionHint()
        }
        // set the count of the article if it is a multi-pack article
        if (itemModel.tArticle.multipack) {
            chooseItemCount(itemModel)
        }
    }

    fun onCheckoutRequested() {
        listener.showCheckoutHint()
    }

    fun onCancelRequested() {
        listener.showDetailsClosed()
    }

    /**
     * Cancellation goes through CancelShoppingHelper with USER_CANCEL before the session reference
     * is dropped.
     */
    override fun onShoppingAction() {
        // deletes shopping list
        CancelShoppingHelper.cancelShopping(networkClient, session, CancelSessionReason.USER_CANCEL, listener)
        session = null
    }

    fun chooseItemCount(item: TItemViewModel) {
        // The item's current count is passed as the maximum the user may choose.
        listener.chooseCount(item.count.get(), CountChosenCallback(item, this))
    }

    fun finishAfterCodeScan(exitCode: Long) {
        // employee code scanning should not happen when payment is finished
        if (!finished) {
            // A missing employee code is recorded as an assistance request, which is then sent
            // with the finish.
            listener.requestEmployeeCode { hasEmployeeCode: Boolean ->
                assistanceRequested.set(!hasEmployeeCode)
                finishShopping(exitCode)
            }
        }
    }

    fun finishPendingShopping() {
        // Does nothing unless an exit code was deferred by finishShopping.
        pendingExitCode?.let {
            finishShopping(it)
        }
    }

    override fun onAgeLimitRaised(age: Int) {
        listener.onAgeLimitRaised(age)
    }

    override fun onEmployeeCodeScannedError() {
        listener.onEmployeeCodeScannedError()
    }

    /**
     * Checks run in order: unknown item, then not for sale, then weighted with zero weight, then
     * details. Only the zero-weight case removes the item, taking out its whole count. Details are
     * suppressed while addItem is inserting.
     */
    override fun onItemAdded(item: TItemViewModel?) {
        if (item == null) {
            logDebug("unknown item, notifying user")
            listener.showUnknownItem()
        } else if (!item.tArticle.isForSale) {
            listener.showArticleMessage(item.tArticle.msgText)
        } else if (item.tArticle.articleType == ArticleType.WEIGHTED && item.tArticle.weight == 0) {
            logDebug("weighted item with weight 0 scanned, notifying user and removing the item")
            listener.showWeightZero()
            session?.removeAllItems(item.itemId, item.count.get())
        } else if (!itemInserted) {
            logDebug("an item was added, showing details")
            showItemDetails(item)
        }
    }

    override fun onItemListChanged() {

    }

    override fun onItemRemoved(removedItem: TItemViewModel?) {
        listener.onItemRemoved(removedItem)
    }

    /**
     * Runs when the view finishes rebuilding, after onResetStart set loading.
     */
    override fun onResetEnd() {
        loadingFlag.set(false)

        // Re-points the selection at the object the view now holds for the same item id, if that
        // id is still present.
        if (selectedItem.get() != null) {
            val selectedItemId = selectedItem.get()?.itemId
            if (selectedItemId != null && materializedView?.contains(selectedItemId) == true) {
                selectedItem.set(materializedView?.at(selectedItemId)!!)
            }
        }
        // One-shot: it is cleared before use, so only the first reset after construction shows the
        // initial item.
        if (initialItemPending) {
            // called when the shopping list was replaced, show details for the first item on the list
            initialItemPending = false
            if (materializedView!!.shoppingList.isNotEmpty()) {
                onItemAdded(materializedView!!.at(0))
                // A positive maxAgeLimit on the session is raised again for the restored list.
                if ((session?.maxAgeLimit ?: 0) > 0) {
                    onAgeLimitRaised(session!!.maxAgeLimit)
                }

                val item = materializedView?.at(0)
                item?.tArticle?.msgId?.let { msgId ->
                    materializedView!!.at(0).let {
                        // Only message ids 10 and 13 that have an entry in posMessages produce an
                        // info message.
                        if (msgId == 10 || msgId == 13) {
                            TStaticConfiguration.posMessages[msgId]?.let { msgInfo -> onShowMessageInfo(msgInfo) }
                        }
                    }
                }
            } else {
                // there are some voided items, check the first voided item
                val vi = session?.voidedItems
                // An empty list with voided items prompts about the first voided article. An
                // unknown article shows the unknown-item message, an article not for sale shows
                // its text, and anything else asks for a scan.
                if (session != null && vi != null && vi.isNotEmpty()) {
                    val article = itemStorage.get(session!!.voidedItems.first().id)
                    when {
                        article == null -> {
                            listener.showUnknownItem()
                        }
                        !article.isForSale -> {
                            listener.showArticleMessage(article.msgText)
                        }
                        else -> {
                            listener.showItemScanPrompt()
                        }
                    }
                }
            }
        }

        // Replays a finish deferred while the price was not ready. Loading is already cleared
        // above, so the zero-price case cannot defer again.
        pendingExitCode?.let {
            // an exit code was stored while the total price was not ready yet
            finishShopping(it)
        }
    }

    override fun onResetStart() {
        loadingFlag.set(true)
    }

    override fun onShowMessageConfirmation(iMsgId: Int, item: TItemViewModel) {
        listener.onShowMessageConfirmation(iMsgId, item)
    }

    override fun onShowMessageInfo(iPosId: Int) {
        listener.onShowMessageInfo(iPosId)
    }

    /**
     * A local hit is added directly, while a fetched article is checked first for shelf code, sale
     * status and zero weight. Without a session, the fetch uses a null token and an empty branch
     * id.
     */
    fun onBarcodeScanned(barcode: String) {
        val localArticle = itemStorage.get(barcode)
        if (localArticle != null) {
            listener.addArticle(localArticle)
        } else {
            loadingFlag.set(true)
            itemStorage.fetch(barcode, session?.token, session?.branchId ?: "") { article: TArticle?, id: Int? ->
                if (article == null) {
                    when (id) {
                        // A fetch that returns no article with id 1000 is reported as a
                        // price-check miss; any other id is reported as an unknown item.
                        1000 -> {
                            listener.showPriceCheckNotFound()
                        }
                        else -> {
                            listener.showUnknownItem()
                        }
                    }
                } else if (article.articleType == ArticleType.SHELF_CODE) {
                    listener.showShelfCodeMessage()
                } else if (!article.isForSale) {
                    listener.showArticleMessage(article.msgText)
                } else if (article.articleType == ArticleType.WEIGHTED && article.weight == 0) {
                    listener.showWeightZero()
                } else {
                    listener.addArticle(article)
                }
                // Loading is cleared after every fetch outcome, whether or not an article was
                // added.
                loadingFlag.set(false)
            }
        }
    }

    fun addItem(itemPath: String, count: Int) {
        // this flag prevents showing item details on scan
        if (count > 0) {
            itemInserted = true
            session?.insertItem(itemPath, count)
            itemInserted = false
        }
    }

    fun onShowPriceCheck() {
        listener.showScanner()
    }

    fun onHelpRequested() {
        listener.showPriceCheck()
    }
}
