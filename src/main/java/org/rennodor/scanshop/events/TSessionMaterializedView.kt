/*
 * Keeps a shopping list of item view models in step with a session's event stream, and derives the
 * totals shown in the UI from it. The session delivers insert, count, remove and reset events to
 * the dispatcher overrides through the registered handler. Each override runs through whenReady,
 * sets blocked while it works, and calls unblock at the end, which drains events that arrived
 * meanwhile in arrival order. shoppingList and itemMap must hold the same models keyed by itemId,
 * so additions and removals go through insert and remove. After a change, recalculatePrice
 * refreshes the observable totals and the change listener is told what happened.
 */
package org.rennodor.scanshop.events

import android.util.Log
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import form.ncore.runtime.NCStoreRegion
import java.lang.ref.WeakReference
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.networking.ArticleType
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.formatForRegion
import org.rennodor.scanshop.util.formatWithCurrency

/** Materialized view representation of a list of events. */
class TSessionMaterializedView (private val materializedViewChangeListener: MaterializedViewChangeListener,
                                private val session: TSession, private val itemStorage: TItemStorage,
                                private val settings: TSettingsClient, private val region: NCStoreRegion) : THandler.TDispatcher {
    /**
     * Callbacks to the UI side. onResetStart and onResetEnd bracket a rebuild, and onItemAdded
     * receives null when the scanned id is not in item storage.
     */
    interface MaterializedViewChangeListener {
        fun onResetStart()
        fun onResetEnd()
        fun onItemListChanged()

        fun onItemAdded(item: TItemViewModel?)
        fun onItemRemoved(item: TItemViewModel?)
        fun onEmployeeCodeScannedError()
        fun onShowMessageConfirmation(messageId: Int, model: TItemViewModel)
        fun onShowMessageInfo(messageId: Int)
        fun onAgeLimitRaised(ageLimit: Int)
    }

    private val TAG = "TSMaterializedView"
    /**
     * Holds this view only through a weak reference, and is registered with the session in init.
     */
    val handler = THandler(WeakReference(this))

    /**
     * Ordered list bound to the UI; onInsert sorts it after adding a new model.
     */
    val shoppingList = ObservableArrayList<TItemViewModel>()
    private val itemMap = HashMap<String, TItemViewModel>()             // quick mapping from itemID to view model

    /**
     * Read from the session once at construction, and used both by the pricing calculator and for
     * the currency-formatted total.
     */
    var currency = session.currency

    /**
     * Raw sum of the final prices; the observable fields below hold its region-formatted strings.
     */
    var price = 0.0
    var totalPrice = ObservableField("0")
    var totalDiscount = ObservableField("0")
    var totalItemsCount = ObservableInt()
    val totalPriceWithCurrency = ObservableField("0 $currency")

    /**
     * Built once with the currency read at construction, so later assignments to currency do not
     * reach the calculator.
     */
    private val calculator = TStaticConfiguration.createPricingCalculator(settings, currency, session.branchId)


    // While an event is being handled (including a reset fetching its items), further events
    // are queued and run once it is done
    private var blocked = false
    /**
     * First-in, first-out store of deferred event handlers, filled by whenReady while blocked.
     */
    private val taskQueue : Queue<() -> Unit> = LinkedList()

    init {
        session.registerHandler(handler)            // registers as a listener
    }

    /**
     * Does nothing for other items, so a repeated scan of a single-unit article leaves its count
     * unchanged. Used both for live events and during reset replay.
     */
    internal fun addCount(model: TItemViewModel, count: Int) {
        // only items allowing multiples or weighted items change their count when scanned again
        if(model.allowToAddMultiple.get() || model.tArticle.weight > 0) {
            model.count.set(model.count.get() + count)
        }
    }

    private fun block() {
        blocked = true
    }

    /**
     * Finds the model by a linear scan of shoppingList rather than through itemMap; an unknown id
     * is ignored and nothing is recalculated.
     */
    private fun executeOnAddCount(itemId: String, count: Int) {
        val model = shoppingList.find { it.itemId == itemId }

        if(model != null) {
            addCount(model, count)
            model.count.notifyChange()
            recalculatePrice()
            Log.d(TAG, "onAddCount " + model.count.get())
        }
    }

    /**
     * Runs queued handlers in arrival order until none remain; a handler's own unblock call
     * re-enters this loop.
     */
    private fun executeQueue() {
        while(taskQueue.isNotEmpty())
            taskQueue.poll()()
    }

    /**
     * Adds the model to both collections so that lookups by id and by position stay consistent;
     * callers sort and recalculate afterwards.
     */
    internal fun insert(model: TItemViewModel) {
        shoppingList.add(model)
        itemMap[model.itemId] = model
    }

    /**
     * Lets the calculator update each model's final price and discount first, then sums them.
     * Example: final prices 2.5 and 1.0 with counts 2 and 1 give price 3.5 and totalItemsCount 3.
     */
    internal fun recalculatePrice() {
        calculator.calculateTotal(shoppingList, false)

        price = shoppingList.map { it.finalPrice.get() }.sum()
        session.logger.totalPrice = price
        totalPrice.set(formatForRegion(price, region))
        totalDiscount.set(formatForRegion(shoppingList.map { it.discount.get() }.sum(), region))
        totalItemsCount.set(shoppingList.map { it.count.get() }.sum())
        totalPriceWithCurrency.set(formatWithCurrency(price, currency, region))

        Log.d(TAG, "total finalPrice is " + totalPrice.get())

        // totalPriceWithCurrency is set above but not explicitly notified here.
        totalPrice.notifyChange()
        totalDiscount.notifyChange()
        totalItemsCount.notifyChange()
    }

    /**
     * Unlike addCount, this subtracts regardless of article type and with no lower bound.
     */
    private fun remCount(model: TItemViewModel, count: Int) {
        model.count.set(model.count.get() - count)
    }

    /**
     * The list removal uses the mapped instance, so the map entry must still exist when the list
     * removal runs.
     */
    internal fun remove(itemID: String) {
        shoppingList.remove(itemMap[itemID])
        itemMap.remove(itemID)
    }

    internal fun unblock() {
        blocked = false
        executeQueue()
    }

    /**
     * Runs the handler now, or queues it if another handler is still between block and unblock.
     */
    private fun whenReady(function: () -> Unit) {
        if(!blocked)
            function()
        else
            taskQueue.add(function)
    }

    /**
     * Positional access; throws for an index outside the list.
     */
    fun at(i: Int): TItemViewModel {
        return shoppingList[i]
    }

    fun at(itemId: String): TItemViewModel? {
        return itemMap[itemId]
    }

    fun contains(itemId: String): Boolean {
        return itemMap.containsKey(itemId)
    }

    /**
     * Each dispatcher entry point is synchronized, so whenReady's check of blocked and the
     * queueing happen under this object's lock.
     */
    @Synchronized
    override fun onAddCount(itemId: String, count: Int) {
        whenReady {
            block()

            executeOnAddCount(itemId, count)

            unblock()
        }
    }

    @Synchronized
    override fun onInsert(itemId: String, count: Int, created: Date?) {
        whenReady {
            block()

            Log.d(TAG, "onInsert")
            // An id already in the list is treated as a repeated scan. Its count changes only if
            // addCount allows it, and the listener still receives the existing model.
            if (this@TSessionMaterializedView.contains(itemId)) {
                Log.d(TAG, "onInsert addcount")
                executeOnAddCount(itemId, count)
                val model = this@TSessionMaterializedView.at(itemId)!!
                materializedViewChangeListener.onItemAdded(model)
            } else {
                Log.d(TAG, "onInsert real onInsert")
                // Articles missing from storage are recorded as voided on the session and reported
                // with a null model.
                if (itemStorage.contains(itemId)) {
                    val article = itemStorage.get(itemId)!!

                    if (article.articleType == ArticleType.EMPLOYEE_CODE && !(settings.getClubcard(region) != "")) {
                        // Employee cards can only be accepted when a club card is present
                        materializedViewChangeListener.onEmployeeCodeScannedError()
                    } else if (article.isForSale && article.articleType != ArticleType.SHELF_CODE) {
                        // New models are created only for articles that are for sale and are not
                        // shelf codes. Other stored articles are reported with a count of 0 and
                        // never inserted.
                        val model = TItemViewModel(article, count)
                        this@TSessionMaterializedView.insert(model)

                        // Sorting uses the natural order of TItemViewModel.
                        shoppingList.sort()
                        recalculatePrice()
                        materializedViewChangeListener.onItemListChanged()
                        materializedViewChangeListener.onItemAdded(model)

                        // Check if age limit should be raised
                        if (article.ageLimit > session.maxAgeLimit) {
                            // The session keeps the highest age limit seen; the listener hears
                            // only when it rises.
                            session.maxAgeLimit = article.ageLimit
                            materializedViewChangeListener.onAgeLimitRaised(article.ageLimit)
                        }

                        // Show msg Id
                        val msgId = article.msgId

                        // Only message ids 10 and 13 are shown, if a message exists for them
                        if (msgId == 10 || msgId == 13) {
                            // Get message to be displayed
                            val messageString = TStaticConfiguration.posMessages[msgId]

                            // If message exists, display popup dialog.
                            if(messageString != null)
                                materializedViewChangeListener.onShowMessageInfo(messageString)
                        }
                    } else
                        materializedViewChangeListener.onItemAdded(TItemViewModel(article, 0))
                } else {
                    session.addVoidedItem(itemId)
                    materializedViewChangeListener.onItemAdded(null)
                }
            }

            unblock()
        }
    }

    @Synchronized
    override fun onRemCount(itemId: String, count: Int) {
        whenReady {
            block()

            val model = shoppingList.find { it.itemId == itemId }
            if (model != null) {
                remCount(model, count)

                model.count.notifyChange()
                recalculatePrice()
                Log.d(TAG, "onRemCount " + model.count.get())
            }

            unblock()
        }
    }

    /**
     * Rescan events are ignored here.
     */
    override fun onRescan() {}
    @Synchronized
    override fun onRemove(itemId: String) {
        whenReady {
            block()

            Log.d(TAG, "onRemove $itemId")
            // Read before removal so the listener gets the removed model, or null if the id was
            // unknown.
            val removed = this@TSessionMaterializedView.at(itemId)
            this@TSessionMaterializedView.remove(itemId)
            recalculatePrice()
            materializedViewChangeListener.onItemListChanged()
            materializedViewChangeListener.onItemRemoved(removed)

            unblock()
        }
    }

    /**
     * Rebuilds the whole list by replaying all session events from scratch.
     */
    @Synchronized
    override fun onReset() {
        whenReady {
            Log.d(TAG, "onReset started")

            // Stays blocked until the fetch callback calls unblock, so events arriving during the
            // fetch wait in the queue.
            block()

            // Copies the events so the replay works on the list as it was when the reset began.
            val events : MutableList<TEvent> = mutableListOf()
            events.addAll(session.events)

            materializedViewChangeListener.onResetStart()
            shoppingList.clear()
            itemMap.clear()

            // Requests all non-empty item paths of the replayed events; the replay itself runs
            // only in the callback.
            itemStorage.fetch(ArrayList(events.map { it.itemPath }.filter { it != "" }.toList())
                    , session.token, session.branchId)
            { _, _ ->
                events.forEach { event -> when (event.type) {
                    // Replay mirrors onInsert without listener calls: repeats go through addCount,
                    // and unknown, not-for-sale or shelf-code articles are voided. Example: insert
                    // A with 2, addCount A with 1, then remCount A with 2 leaves a multi-unit A at
                    // 1.
                    TEvent.Type.insert -> {
                        if (this@TSessionMaterializedView.contains(event.itemPath))
                            // Uses the rule in addCount, so a repeated insert of a single-unit
                            // article does not raise its count.
                            this@TSessionMaterializedView.addCount(this@TSessionMaterializedView.at(event.itemPath)!!, event.argument as Int)
                        else {
                            val article = itemStorage.get(event.itemPath)
                            if (article != null && article.isForSale && article.articleType != ArticleType.SHELF_CODE)
                                this@TSessionMaterializedView.insert(TItemViewModel(article, event.argument as Int))
                            else
                                 session.addVoidedItem(event.itemPath)
                        }
                    }
                    TEvent.Type.remove -> this@TSessionMaterializedView.remove(event.itemPath)
                    // Replayed addCount events set the count directly, so the article-type rule of
                    // addCount does not apply here.
                    TEvent.Type.addCount -> {
                        val model = this@TSessionMaterializedView.at(event.itemPath)
                        if (model != null)
                            model.count.set(model.count.get() + event.argument as Int)
                    }
                    TEvent.Type.remCount -> {
                        val model = this@TSessionMaterializedView.at(event.itemPath)
                        if (model != null)
                            model.count.set(model.count.get() - event.argument as Int)
                    }
                    else -> {}
                }}

                // Recomputed from the rebuilt list, so it can drop. Ages 0, 16 and 18 give 18, and
                // an empty list gives 0.
                session.maxAgeLimit = if (shoppingList.isEmpty()) 0 else shoppingList.map { it.tArticle.ageLimit }.max()!!
                recalculatePrice()
                materializedViewChangeListener.onItemListChanged()
                materializedViewChangeListener.onResetEnd()

                Log.d(TAG, "onReset ended")

                unblock()
            }
        }
    }
}
