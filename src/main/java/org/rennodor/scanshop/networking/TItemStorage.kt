/*
 * TItemStorage keeps articles in a map keyed by parsed barcode, fills it through an article API
 * client, and can be written to and restored from an Android Parcel. All instances share one
 * barcode parser in the companion object, which turns raw ids into storage keys. Fetching needs a
 * network client, given to a constructor or through setup; a restored instance has none until
 * setup is called. Fetched articles that carry a deposit key are stored and handed on as copies
 * linked to their deposit article, and any deposit not yet held is fetched first.
 */
package org.rennodor.scanshop.networking

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import form.ncore.runtime.logMessage

import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.networking.barcode.TIBarcodeParser
import org.json.JSONObject

typealias ArticleStorage = HashMap<String, TArticle>

class TItemStorage: Parcelable {
    val storage: ArticleStorage
    // Stays null for instances built from a Parcel or from a bare map until setup is called.
    private var networkClient: TIArticleApiClient? = null

    constructor(parcel: Parcel): this(readFromParcel(parcel))

    constructor(networkClient: TIArticleApiClient): this(networkClient, ArticleStorage())

    constructor(networkClient: TIArticleApiClient, storage: ArticleStorage): this(storage) {
        this.networkClient = networkClient
    }


    constructor(storage: ArticleStorage) {
        this.storage = storage
    }

    // The id is parsed first because storage keys are parsed barcodes.
    fun contains(id: String): Boolean {
        val parsedBarcode = parseBarcode(id)
        val containsValue = storage.containsKey(parsedBarcode)
        logMessage("storage contains $id ? $containsValue")

        return containsValue
    }

    override fun describeContents(): Int {
        return 0
    }

    // Shelf codes are answered from local storage without a network call. Any other id is fetched
    // as a one-element list, then looked up again in storage, giving null when nothing came back.
    // The error code from the list fetch is passed on unchanged.
    fun fetch(itemId: String, listIds: String?, branchId: String, callback: (TArticle?, errorCode: Int?) -> Unit) {
        val itemType = getItemType(itemId)
        if (itemType == ArticleType.SHELF_CODE) {
            callback(get(itemId), null)
            return
        }

        val barcodes = arrayListOf(itemId)
        fetch(barcodes, listIds, branchId) { received: ArticleStorage, errorCode: Int? ->
            var article: TArticle? = null
            if (received.isEmpty()) {
                Log.d(TAG, "fetch item unsuccessful")
            } else {
                article = get(itemId)
            }
            callback(article, errorCode)
        }
    }

    // If no client is set, this returns without ever calling the callback, so callers waiting on
    // it get no answer.
    fun fetch(items: ArrayList<String>, listIds: String?, branchId: String, callback: (ArticleStorage, errorCode: Int?) -> Unit) {
        val parsedBarcodes = parseBarcodes(items)
        if (networkClient == null) {
            logMessage("no network client setup, cannot fetch items")
            return
        }

        networkClient!!.getArticleDetail(listIds, branchId, parsedBarcodes, { result: ArticleStorage ->
            val notNull = LinkedHashMap<String, TArticle>()
            for (item in result) {
                if (item.value != null) {
                    val key = item.key
                    notNull[key] = item.value
                }
            }

            storage.putAll(notNull)

            // contains parses each deposit key, so deposits already held under their parsed key
            // are not fetched again.
            val deposits = ArrayList<String>()
            for (entry in notNull) {
                entry.value.depositKey?.let {
                    if (!contains(it))
                        deposits.add(it)
                }
            }

            // the articles are handed on with their deposit article, fetched like them when it isn't held yet
            fun handOn() {
                // If a deposit article is still missing, for example after a failed fetch, its
                // article is handed on unlinked. Storing again replaces the earlier entries with
                // the linked copies.
                for (entry in notNull) entry.value.depositKey?.let { get(it) }?.let { entry.setValue(entry.value.realCopy(depositArticle = it)) }
                storage.putAll(notNull)
                callback(notNull, null)
            }
            // The deposit fetch's result and error are ignored: handOn runs whether it succeeds or
            // fails, because the error path also calls this lambda.
            if (deposits.isEmpty()) handOn() else fetch(deposits, listIds, branchId) { _, _ -> handOn() }
        },
        { errorCode: Int, errorMessage: JSONObject ->
            Log.d(TAG, "could not fetch any items " + items.joinToString(" ") + ", parsed: " + parsedBarcodes.joinToString(" ") + ", error code: " + errorCode)
            // Callers get an empty map together with the code, which the single-item fetch treats
            // as not found.
            callback(ArticleStorage(), errorCode)
        })
    }

    // The parser extracts the barcode from the id and reads storage through this lambda.
    fun get(id: String, logDebug: Boolean = false): TArticle? {
        return barcodeParser.extractBarcodeArticle(id, logDebug) { barcode: String ->
            storage[barcode]
        }
    }

    fun setup(networkClient: TNetworkClientBase) {
        this.networkClient = networkClient
    }

    // Writes the count, then a key and article pair for each entry. readFromParcel reads them back
    // in the same order.
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(storage.size)
        for (article in storage) {
            val id: String = article.key
            val articleData: TArticle = article.value
            parcel?.writeString(id)
            parcel?.writeSerializable(articleData)
        }
    }

    // The companion doubles as the Parcelable creator, and its init builds the shared parser once.
    companion object CREATOR : Parcelable.Creator<TItemStorage> {
        private const val TAG = "TItemStorage"
        private lateinit var barcodeParser: TIBarcodeParser

        init {
            barcodeParser = TStaticConfiguration.createBarcodeParser()
        }

        private fun readFromParcel(parcel: Parcel): ArticleStorage {
            val itemCount = parcel.readInt()
            val storage = ArticleStorage()

            if (itemCount > 0) {
                var receiveCount = 0
                do {
                    // The counter moves before the type check, so a skipped entry still counts
                    // toward itemCount and the loop ends after exactly that many pairs.
                    receiveCount++

                    val id = parcel.readString()
                    val readValue: Any? = parcel.readSerializable()

                    // check type
                    if (readValue !is TArticle) {
                        logMessage("failed to read storage from parcel, received value is not a TArticle, skipping")
                        continue
                    }

                    // Entries with a null id are dropped.
                    if (id != null)
                        storage[id] = readValue

                } while(receiveCount < itemCount)
            }

            return storage
        }

        override fun createFromParcel(parcel: Parcel): TItemStorage {
            return TItemStorage(parcel)
        }

        override fun newArray(size: Int): Array<TItemStorage?> {
            return arrayOfNulls(size)
        }

        fun parseBarcode(barcode: String): String {
            return barcodeParser.extractBarcode(barcode)
        }

        fun parseBarcodes(barcodes: ArrayList<String>): ArrayList<String> {
            return barcodes.map { barcode -> parseBarcode(barcode) }.toCollection(ArrayList())
        }

        /**
         * Works on the raw barcode; fetch uses it to recognise shelf codes.
         */
        fun getItemType(barcode: String): ArticleType {
            return barcodeParser.getBarcodeType(barcode)
        }
    }
}
