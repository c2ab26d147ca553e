/*
 * Records a shopping session as a stream of Java-serialized objects in a file, while keeping the
 * same events in memory and passing them to a TEventLogger2 and, optionally, an Android Handler.
 * Each recording method writes its event to the file, and pushEvent then adds it to the list,
 * notifies the handler and moves the expiration forward. The file starts with a metadata header
 * that is written lazily before the first object, and flush ends it with an EndFileMark.
 * fromSerializable rebuilds a session from such a file by reading the header and replaying the
 * events on a background thread into a fresh file, while headerFromSerializable reads only the
 * header.
 */
package org.rennodor.scanshop.events

import android.content.Context
import android.os.Handler
import android.util.Log
import form.ncore.runtime.logMessage
import org.rennodor.scanshop.TStaticConfiguration
import org.rennodor.scanshop.networking.TNetworkClient.IdAmountMutable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Calendar
import java.util.Date

class TSession {
    /**
     * Becomes true on the first flush; later calls return early, so the end mark and the close
     * happen once.
     */
    var flushed = false
        private set
    private val outputStream: ObjectOutputStream
    /**
     * Counts the objects written after the header; zero means the header has not been written yet,
     * which both writeEvent and flush check.
     */
    private var eventsWritten: Int = 0
    /**
     * Shared with the replay thread started by fromSerializable, so additions are made inside
     * synchronized(events).
     */
    val events: ArrayList<TEvent>
    val voidedItems : ArrayList<IdAmountMutable>
    val logger: TEventLogger2
    /**
     * Null until registerHandler is called; while it is null, pushEvent sends no notification.
     */
    private var handler: Handler?
    var token : String
    var branchId : String
    var currency : String
    var onlinePayment : Boolean
    var shopName : String
    /**
     * Set by postponeExpiration to the current time plus the session lifetime, and moved forward
     * again on every pushed event.
     */
    var expiration: Calendar
    var fastEndOfTrip = false
    var createdUTC: Date





    private fun beginEventsUpdate()
    {
    }
    private fun endEventsUpdate()
    {
    }

    /**
     * Callers write the event to the file first; this step makes it visible in memory and to
     * listeners, then moves the expiration forward from now.
     */
    private fun pushEvent(event: TEvent) {
        Log.d(TAG, "PUSHING EVENT ${event.type}")
        beginEventsUpdate()
        synchronized(events) { events.add(event) }
        // dispatchMessage calls the handler's handleMessage at once on the calling thread instead
        // of queuing the message to its looper, so the receiver sees the event before this method
        // returns.
        handler?.obtainMessage(PUSH_ID, event)?.let {
            handler?.dispatchMessage(it)
        }
        logger.postEvent(event)
        endEventsUpdate()
        postponeExpiration()
    }

    /**
     * Reached only through registerHandler after any replay has finished, so the sort covers all
     * restored events.
     */
    private fun reset() {
        Log.d(TAG, "reset called on session")
        if (events.size>1)
        {
            events.sortBy {
                it.createdDate
            }
        }

        // Replay drops reset events, so a restored file yields only this newly written one.
        val event = TEvent(TEvent.Type.reset, TEvent.EventCreator.user, "")
        writeEvent(event)
        pushEvent(event)
    }

    @Throws(IOException::class)
    @Synchronized
    private fun writeEvent(loggable: Loggable) {
        // The header holds the field values as they are at the first write; in a restored session,
        // fromSerializable has already copied the old header fields in by then.
        if (eventsWritten==0)
            writeMetadata()

        outputStream.writeObject(loggable)
        eventsWritten++

        Log.d(TAG, "WRITING EVENT ${(loggable as? TEvent) ?.type ?: loggable}")
    }

    /**
     * Set only by fromSerializable when a header was read; flush and registerHandler join it so
     * that replay finishes first.
     */
    var initThread: Thread? = null
    constructor(storage: File, validUntil: Date, token: String, branchId: String, currency: String, payment: Boolean, shopName: String, context: Context, fastEndOfTrip: Boolean = false, sessionExpirationTimeMin: Int? = null) {
        this.validUntil = validUntil
        this.token = token
        this.branchId = branchId
        this.currency = currency
        this.onlinePayment = payment
        this.shopName = shopName
        this.fastEndOfTrip = fastEndOfTrip
        this.sessionExpirationTimeMin = sessionExpirationTimeMin
        createdUTC = Date()

        events = ArrayList<TEvent>()

        // The name comes from the creation time in milliseconds, e.g. a createdUTC.time of 1000
        // gives "session1000" in the storage directory.
        storageFile = File("${storage.absolutePath}/session${createdUTC.time}")
        // Opening the ObjectOutputStream creates or truncates the file and writes the stream
        // header, so the file exists from construction on.
        outputStream = ObjectOutputStream(FileOutputStream(storageFile))
        storagePath = storageFile.absolutePath
        handler = null
        voidedItems = ArrayList<IdAmountMutable>()

        logger = TEventLogger2(context)

        expiration = Calendar.getInstance()
        Log.d(TAG, "STORING SESSION TO ${storageFile.absolutePath}")
        // Also replaces sessionExpirationTimeMin with its clamped value.
        postponeExpiration()
    }

    /**
     * Ten objects in fixed order, the last of which may be null; both readers cast them back in
     * exactly this order, so any change here needs the same change in fromSerializable and
     * headerFromSerializable.
     */
    @Throws(IOException::class)
    private fun writeMetadata()
    {
        outputStream.writeObject(validUntil)
        outputStream.writeObject(createdUTC)
        outputStream.writeObject(token)
        outputStream.writeObject(branchId)
        outputStream.writeObject(maxAgeLimit)
        outputStream.writeObject(currency)
        outputStream.writeObject(onlinePayment)
        outputStream.writeObject(shopName)
        outputStream.writeObject(fastEndOfTrip)
        outputStream.writeObject(sessionExpirationTimeMin)
    }

    /**
     * Written by flush as the final object; the replay loop stops when it reads one.
     */
    private class EndFileMark : Serializable

    companion object {
        const val PUSH_ID = 9007
        private const val TAG = "TSession"

        fun fromSerializable(storagePath: String, storageDirectory: File, context: Context): TSession
        {
            // The placeholder session gets its own new file, into which the replayed events are
            // rewritten; its header fields are replaced below once the old header is read.
            val result = TSession(storageDirectory, Date(0L), "", "", "", false, "", context)
            Log.d(TAG, "READING FROM SESSION FILE ${storagePath}")
            var fis: ObjectInputStream? = null
            try {
                fis = ObjectInputStream(FileInputStream(storagePath))
                val validUntil = fis.readObject() as Date
                val createdUTC = fis.readObject() as Date
                val token = fis.readObject() as String
                val branchId = fis.readObject() as String
                val maxAgeLimit = fis.readObject() as Int
                val currency = fis.readObject() as String
                val payment = fis.readObject() as Boolean
                val shop = fis.readObject() as String
                val fastEndOfTrip = fis.readObject() as Boolean
                // as? Int yields null for a stored null, matching the nullable field that
                // writeMetadata writes.
                val sessionExpirationTimeMin = fis.readObject() as? Int

                // Fields are assigned only after all ten reads succeed, so a failed read leaves
                // every placeholder value in place.
                result.validUntil = validUntil
                result.createdUTC = createdUTC
                result.token = token
                // The logger is set up with the restored token before any replayed event is posted
                // to it.
                result.logger.setup(result.token)
                result.branchId = branchId
                result.maxAgeLimit = maxAgeLimit
                result.currency = currency
                result.onlinePayment = payment
                result.shopName = shop
                result.fastEndOfTrip = fastEndOfTrip
                result.sessionExpirationTimeMin = sessionExpirationTimeMin
            } catch (e: Exception) {
                Log.e(TAG, "FAILED TO READ SESSION METADATA", e)
                // the events after a broken header are not replayed: the file is closed and dropped
                fis?.close()
                fis = null
                File(storagePath).delete()
            }

            // With a broken header no thread is created, and the returned session keeps only its
            // placeholder values.
            if (fis != null)
            result.initThread = Thread({
                try {
                    while (true) {
                        // A file that was never flushed has no EndFileMark; then readObject throws
                        // at end of stream, the catch below logs it, and finally still closes and
                        // deletes the file.
                        val readObj = fis.readObject() ?: break

                        if (readObj is EndFileMark)
                            break;

                        if (readObj !is Loggable)
                            continue

                        // ClubcardEvent is checked before TEvent; such events are rewritten and
                        // logged but not added to events.
                        if (readObj is ClubcardEvent)
                        {
                            result.writeEvent(readObj)
                            result.logger.postEvent(event = readObj)
                        }
                        else if (readObj is TEvent) {
                            val event = readObj
                            // reset events are not replayed
                            if (event.type != TEvent.Type.reset) {
                                // Replayed events bypass pushEvent, so no handler message is sent
                                // and the expiration is not moved.
                                result.writeEvent(event)
                                synchronized(result.events) { result.events.add(event) }
                                result.logger.postEvent(event = event)
                            }
                        }
                        Log.d(TAG, "EVENT READ")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "FAILED TO READ SESSION", e)
                }
                finally {
                    fis.close()
                    // The old file is deleted in every outcome once replay ends, after its events
                    // were copied into result's file.
                    File(storagePath).delete()
                }
            })
            result.initThread?.start()
            return result;
        }

        /**
         * Inspects a stored session without consuming it: unlike fromSerializable, it does not
         * delete the source file and replays no events.
         */
        fun headerFromSerializable(storagePath: String, storageDirectory: File, context: Context): TSession {
            //create empty; only its header fields are read, so its own file is not kept
            val result = TSession(storageDirectory, Date(0L), "", "", "", false, "", context)
            // With its stream closed, any recording method or flush on the returned session throws
            // IOException.
            result.outputStream.close()
            result.storageFile.delete()

            var fis: ObjectInputStream
            try {
                fis = ObjectInputStream(FileInputStream(storagePath))
            }
            catch (e: Exception)
            {
                Log.d(TAG, "read headerFromSerializable exception", e)
                // If the file cannot be opened, the session comes back with its placeholder
                // fields, e.g. validUntil at Date(0).
                return result;
            }
            try {
                // use closes the input stream whether or not the reads succeed.
                fis.use {
                    val validUntil = fis.readObject() as Date
                    val createdUTC = fis.readObject() as Date
                    val token = fis.readObject() as String
                    val branchId = fis.readObject() as String
                    val maxAgeLimit = fis.readObject() as Int
                    val currency = fis.readObject() as String
                    val payment = fis.readObject() as Boolean
                    val shop = fis.readObject() as String
                    val fastEndOfTrip = fis.readObject() as Boolean
                    val sessionExpirationTimeMin = fis.readObject() as Int

                    result.validUntil = validUntil
                    result.createdUTC = createdUTC
                    result.token = token
                    result.branchId = branchId
                    result.maxAgeLimit = maxAgeLimit
                    result.currency = currency
                    result.onlinePayment = payment
                    result.shopName = shop
                    result.fastEndOfTrip = fastEndOfTrip
                    result.sessionExpirationTimeMin = sessionExpirationTimeMin
                }
            }
            catch (e: Exception)
            {

                Log.d(TAG, "read headerFromSerializable exception", e)
            }

            return result;
        }
    }
















    val storageFile : File
    /**
     * Absolute path of storageFile, in the form that fromSerializable accepts.
     */
    var storagePath : String
    var validUntil : Date
    /**
     * Stored in the header and restored from it; nothing else in this class reads it.
     */
    var maxAgeLimit = 0

    var sessionExpirationTimeMin: Int? = null;
//  - session lifetime in minutes (if null, the global configuration value is used)

    @Throws(IOException::class)
    fun flush() {
        // the replay thread writes its events under this object's lock: it is awaited before taking it
        initThread?.join()
        synchronized(this) {
            if (flushed)
                return
            flushed = true

            logger.finalize()
            // Even with no events recorded the header is written, so every flushed file starts
            // with the ten header objects that the readers expect.
            if (eventsWritten == 0) {
                writeMetadata()
            }
            outputStream.writeObject(EndFileMark())
            logMessage("FLUSHING OUTPUT STREAM")
            outputStream.flush()
            outputStream.close()
        }
    }

    /**
     * Like the other recording methods, this writes the event to the file before pushing it, so a
     * failed write throws before the event reaches memory or listeners.
     */
    fun addCount(itemPath: String, count: Int) {
        val event = TEvent(TEvent.Type.addCount, TEvent.EventCreator.user, itemPath, count)
        writeEvent(event)
        pushEvent(event)
    }

    fun remCount(itemPath: String, count: Int) {
        val event = TEvent(TEvent.Type.remCount, TEvent.EventCreator.user, itemPath, count)
        writeEvent(event)
        pushEvent(event)
    }

    fun insertItem(itemPath: String, count: Int) {
        Log.d(TAG, "insert called on session")
        val event = TEvent(TEvent.Type.insert, TEvent.EventCreator.user, itemPath, count)
        writeEvent(event)
        pushEvent(event)
    }

    fun removeAllItems(itemPath: String, count: Int) {
        val event = TEvent(TEvent.Type.remove, TEvent.EventCreator.user, itemPath, count)
        writeEvent(event)
        pushEvent(event)
    }

    /**
     * Unlike the recording methods, the object is not added to events, not sent to the handler and
     * does not move the expiration.
     */
    fun postLoggable(event: Loggable)
    {
        writeEvent(event)
        logger.postEvent(event = event)
    }

    fun postponeExpiration() {
        expiration.time = Date()

        val sessionMinutes = sessionExpirationTimeMin ?: TStaticConfiguration.maxAgeDays //if no sessionExpirationTimeMin
        // A value of 0 is replaced by scanWidth; 30 stays 30 when scanWidth is at least 30, giving
        // an expiration of now plus 30 minutes. The field keeps the clamped value.
        sessionExpirationTimeMin = if (sessionMinutes<1 || sessionMinutes>TStaticConfiguration.scanWidth) TStaticConfiguration.scanWidth else sessionMinutes

        var minutes = TStaticConfiguration.maxAgeDays
        // Falls back to maxAgeDays only if the stored value is not positive.
        minutes = sessionExpirationTimeMin?.takeIf { it>0 } ?: minutes
        expiration.add(Calendar.MINUTE, minutes)
    }

    fun addVoidedItem(id: String) {
        // Counts repeats per id: voiding "a" twice gives one entry with amount 2.
        val vItem = voidedItems.firstOrNull{it.id == id}

        if (vItem == null) {
            voidedItems.add(IdAmountMutable(id, 1));
        } else {
            vItem.amount++;
        }
    }
    /**
     * Only a registration made while no handler is set starts the reset: registering A resets,
     * registering B over A does not, and after unregisterHandler the next registration resets
     * again.
     */
    fun registerHandler(handler: Handler) {
        val oldHandler = this.handler
        this.handler = handler
        if (oldHandler == null) Thread {
            // Waits for replay on a separate thread, so the caller is not blocked.
            initThread?.join()
            handler.post { reset() }   // the handler's code runs on its own looper
        }.start()
    }

    fun unregisterHandler() {
        handler = null
    }

    fun rescan() {
        val event = TEvent(TEvent.Type.rescan, TEvent.EventCreator.user, "")
        writeEvent(event)
        pushEvent(event)
    }
}
