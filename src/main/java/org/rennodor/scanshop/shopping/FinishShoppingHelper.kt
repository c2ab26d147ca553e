/*
 * Closes a shopping session on the server and moves the activity to whichever screen the answer
 * calls for: payment, a rescan with its reasons, a difference review, or a notice listing invalid
 * articles. The public extension builds id/amount pairs, shows a waiting indicator and calls the
 * network client. Its completion callback chooses the branch, and its error callback calls the
 * function again with a higher try number until maxRetries is reached. The private helpers build
 * the invalid-article dialog, the retry toast and the final failure toast. Later screens get the
 * shopping list and the diff through StaticDataExchange, and the session through its storage path.
 */
package org.rennodor.scanshop.shopping

import android.content.Intent
import form.ncore.runtime.NCStoreRegion
import form.ncore.runtime.findByBranchId
import form.ncore.runtime.logDebug
import org.rennodor.scanshop.DiffActivity
import org.rennodor.scanshop.NCBaseActivity
import org.rennodor.scanshop.RescanActivity
import org.rennodor.scanshop.checkout.PaymentActivity
import org.rennodor.scanshop.checkout.RescanReason
import org.rennodor.scanshop.checkout.StaticDataExchange
import org.rennodor.scanshop.events.TItemViewModel
import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.my.R
import org.rennodor.scanshop.networking.TItemStorage
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.TSettingsClient
import org.rennodor.scanshop.util.hideWaitingIndicator
import org.rennodor.scanshop.util.showMessageDialog
import org.rennodor.scanshop.util.showToast
import org.rennodor.scanshop.util.toastFromResource
import org.rennodor.scanshop.util.showWaitingIndicator

/**
 * Each repeated call passes tryNo + 1 with the same callbacks. The chain ends in onSuccess with
 * the outcome kinds, or in onError with the last error code once retries run out. The
 * invalid-article dialog path calls neither callback.
 */
fun NCBaseActivity.finishShopping(
    networkClient: TNetworkClient,
    session: TSession,
    exitCode: Long,
    region: NCStoreRegion,
    requestOnlinePayment: Boolean,
    price: Double,
    shoppingList: java.util.ArrayList<TItemViewModel>,
    requestAssistance: Boolean,
    dumpInvalidArticles: Boolean,
    itemStorage: TItemStorage? = null,
    tryNo: Int,
    onSuccess: (Array<SuccessResult>) -> Unit,
    onError: (Int) -> Unit,
    maxRetries: Int = 3
) {

    // Builds one pair per item, in list order, so the capacity is set to the list size.
    val pairs = ArrayList<TNetworkClient.IdAmountPair>(shoppingList.count())
    for (item in shoppingList) {
        // a diff count of -1 means no diff was recorded, so the scanned count is used
        val amount = (if (item.diffCount.get() > -1) item.diffCount else item.count).get()
        pairs.add(TNetworkClient.IdAmountPair(item.itemId, amount))
    }

    // Runs on every attempt, including retries and resubmissions, because each recursive call
    // passes through here again.
    runOnUiThread { showWaitingIndicator() }

    // A null result is treated as a difference case, and then diffArticles and diffPrice drive the
    // next screen instead of the result fields.
    networkClient.finishShopping(
        session.token, exitCode, TSettingsClient.instance.getClubcard(region),
        requestOnlinePayment, price, pairs, session.events, session.voidedItems,
        requestAssistance,
        onComplete = { result, diffArticles, diffPrice ->
            if (result != null) {
                logDebug("finish shopping request successful, rescan: ${result.rescan}, ageCheck: ${result.ageCheck}")

                // Payment goes ahead only when there is no rescan, no positive ageCheck and no
                // assistance request. For example, rescan false with ageCheck 1 goes to the rescan
                // branch with the AGE_CHECK reason.
                if (!result.rescan && result.ageCheck <= 0 && !result.assistanceRequested) {
                    if (result.invalidArticleIds.count() > 0) {
                        if (dumpInvalidArticles) {
                            // Matches each item's articleKey against the returned ids. The items
                            // are removed in place, so the caller's list shrinks too.
                            val invalid = shoppingList.filter { result.invalidArticleIds.contains(it.tArticle.articleKey) }
                            shoppingList.removeAll(invalid)
                            // Resubmits with the price reduced by the removed items' finalPrice.
                            // For example, 20.00 with removed items of 3.50 and 1.50 resubmits
                            // 15.00. The raised tryNo counts toward the same limit that onError
                            // checks.
                            finishShopping(
                                networkClient, session, exitCode, region, requestOnlinePayment, price - invalid.sumOf { it.finalPrice.get() },
                                shoppingList, requestAssistance, dumpInvalidArticles, itemStorage,
                                tryNo = tryNo + 1, onSuccess, onError, maxRetries
                            )
                        } else {
                            // The dialog must be built on the UI thread, and no further request is
                            // made until the user acts elsewhere.
                            runOnUiThread {
                                showInvalidArticles(this, result, itemStorage)
                            }
                        }
                    } else {
                        val intent = Intent(this, PaymentActivity::class.java)
                        intent.putExtra("token", session.token)
                        intent.putExtra("url", result.GoPayUrl)
                        intent.putExtra("exitCode", exitCode)
                        // Only the value returned by StaticDataExchange.put goes into the intent;
                        // the list itself stays in the exchange.
                        intent.putExtra("shoppingItems", StaticDataExchange.instance.put(shoppingList))
                        intent.putExtra("totalPrice", price)
                        intent.putExtra("session", session.storagePath)
                        // Passes on the flag from this activity's own launching intent, defaulting
                        // to false when it is absent.
                        intent.putExtra("ageCheckFinished", this.intent.getBooleanExtra("ageCheckFinished", false))
                        intent.putExtra("nc_online_payment", session.onlinePayment)
                        intent.putExtra("nc_region", findByBranchId(session.branchId).region)
                        startActivity(intent)
                        // The session is flushed before its storage file is deleted, and the
                        // activity is finished only after payment has been started.
                        session.flush()
                        session.storageFile.delete()
                        finish()
                        onSuccess(arrayOf(SuccessResult.PAYMENT))
                    }
                } else {
                    // Applies the rescan to the session before flushing, so the stored state that
                    // RescanActivity opens by path already includes it.
                    session.rescan()
                    session.flush()

                    // Both lists are filled in the same order (random, age check, assistance), so
                    // each holds one to three matching entries.
                    val rescanReasons = ArrayList<RescanReason>()
                    val successResults = ArrayList<SuccessResult>()

                    if (result.rescan) {
                        rescanReasons.add(RescanReason.RANDOM)
                        successResults.add(SuccessResult.RESCAN_RANDOM)
                        logDebug("adding rescan reason")
                    }
                    if (result.ageCheck > 0) {
                        rescanReasons.add(RescanReason.AGE_CHECK)
                        successResults.add(SuccessResult.RESCAN_AGE_CHECK)
                        logDebug("adding age check reason")
                    }
                    if (result.assistanceRequested) {
                        rescanReasons.add(RescanReason.ASSISTANCE)
                        successResults.add(SuccessResult.RESCAN_ASSISTANCE)
                        logDebug("adding assistance rescan reason")
                    }

                    val intent = Intent(this, RescanActivity::class.java)
                    intent.putExtra("token", session.token)
                    intent.putExtra("reasons", rescanReasons)
                    intent.putExtra("session", session.storagePath)
                    intent.putExtra("exitCode", exitCode)
                    intent.putExtra("shoppingItems", StaticDataExchange.instance.put(shoppingList))
                    intent.putExtra("totalPrice", price)

                    session.flush()

                    startActivity(intent)
                    finish()
                    onSuccess(successResults.toTypedArray())
                }

                // Runs after every non-null result branch. In the resubmission case, the recursive
                // call has already shown the indicator again.
                runOnUiThread { hideWaitingIndicator() }
            } else {
                session.flush()
                val intent = Intent(this, DiffActivity::class.java)
                // Uses the server's diffPrice rather than the price that was submitted.
                intent.putExtra("totalPrice", diffPrice)
                intent.putExtra("shoppingItems", StaticDataExchange.instance.put(shoppingList))
                intent.putExtra("diff", StaticDataExchange.instance.put(diffArticles))
                intent.putExtra("exitCode", exitCode)
                intent.putExtra("session", session.storagePath)
                intent.putExtra("cancellable", true)
                intent.putExtra("requestAssistance", requestAssistance)
                intent.putExtra("ageCheckFinished", this.intent.getBooleanExtra("ageCheckFinished", false))
                startActivity(intent)
                finish()
                onSuccess(arrayOf(SuccessResult.DIFF))
            }
        },
        onError = { errorCode, _ ->
            logDebug("finish shopping request unsuccessful, errorCode: $errorCode")
            if (tryNo < maxRetries) {
                // The toast shows the current attempt against the limit, for example "1/3", before
                // the next request starts.
                runOnUiThread { showRetryToast(this, tryNo, maxRetries, errorCode) }
                finishShopping(
                    networkClient, session, exitCode, region, requestOnlinePayment, price,
                    shoppingList, requestAssistance, dumpInvalidArticles,
                    itemStorage, tryNo + 1, onSuccess, onError, maxRetries
                )
            } else {
                // Reached once tryNo equals or exceeds maxRetries. With the default of 3, that is
                // after the third failed attempt when counting starts at 1.
                runOnUiThread { showFailure(errorCode, this) }
                onError(errorCode)
            }
        })
}

/**
 * Builds one line per invalid id, shown as "secondName (id)" when the storage knows the article
 * and as the bare id otherwise, then shows them all in a single message dialog.
 */
private fun showInvalidArticles(activity: NCBaseActivity, result: TNetworkClient.FinishShoppingResult, itemStorage: TItemStorage?) {
    val invalidArticleIds = activity.getString(R.string.not_for_sale_dialog,
            result.invalidArticleIds.joinToString("\n") {
                if (itemStorage != null) {
                    val article = itemStorage.get(it)
                    if (article != null) "${article.secondName} ($it)" else it
                } else it
            })
    activity.showMessageDialog(invalidArticleIds)
}

private fun showRetryToast(activity: NCBaseActivity, tryNo: Int, maxRetries: Int, errorCode: Int) {
    activity.showToast(
            activity.getString(R.string.finish_shopping_retry,
                    "$tryNo/$maxRetries", errorCode.toString()))
}

private fun showFailure(errorCode: Int, activity: NCBaseActivity) {
    // Error code 1000 gets the connection message; every other code is formatted into the general
    // failure text.
    if (errorCode == 1000) {
        activity.toastFromResource(R.string.could_not_connect)
    } else {
        activity.showToast(
                activity.getString(R.string.could_not_finish_shopping, errorCode.toString()))
    }
    // Hides the indicator that finishShopping showed, since the error path never reaches the hide
    // call in the completion branch.
    activity.runOnUiThread { activity.hideWaitingIndicator() }
}
