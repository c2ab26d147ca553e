/*
 * Numbers logged events as TEvent2 records and every ten seconds uploads the ones newer than the
 * last id the server accepted. Nothing is sent until setup gets a non-blank token and starts the
 * timer, and a tick also waits until totalPrice is non-negative. lastDeliveredId is mirrored in
 * TSettingsClient under the token, so a value stored there for the same token can move it forward.
 * isDeliveryInProgress stops ticks from overlapping. finalize stops the timer and flushes once, or
 * leaves that last flush to a tick that is still running.
 */
package org.rennodor.scanshop.events

import android.content.Context
import android.os.AsyncTask
import form.ncore.runtime.logDebug
import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.rennodor.scanshop.networking.TNetworkClient
import org.rennodor.scanshop.settings.TSettingsClient

class TEventLogger2(context: Context) {
    var token = ""
    var totalPrice: Double = -1.0
    var isFinalized: Boolean = false
    /**
     * -1 means nothing has been delivered yet, so the event with id 0 still qualifies.
     */
    var lastDeliveredId: Int = -1
    /**
     * Rises by one for each queued event, so ids match queue order.
     */
    private var nextEventId = 0

    private val eventQueue: Queue<TEvent2> = LinkedList()
    private val networkClient = TNetworkClient(context, null)
    private var timer: Timer? = null
    /**
     * Claimed by a timer tick before its flush and released when the flush completes, unless the
     * logger was finalized meanwhile.
     */
    val isDeliveryInProgress = AtomicBoolean(false)

    companion object {
        private const val TIMER_PERIOD = (10 * 1000).toLong() // 10 sec.
    }

    /**
     * Picks every queued event with id above lastDeliveredId; for example, with lastDeliveredId 4
     * and ids 0 to 7 queued, it sends 5, 6 and 7 and, on success, sets lastDeliveredId to 7.
     */
    private fun flush(onComplete:(() -> Unit)? = null) {
        logDebug("flushing log")

        val settings = TSettingsClient
        // Adopts a higher id saved for the same token, so events already delivered there are not
        // sent again.
        if (settings.loggerToken == token && settings.loggerLastDeliveredId > lastDeliveredId) {
            lastDeliveredId = settings.loggerLastDeliveredId
        }

        val queueToSend = ArrayList<TEvent2>()
        synchronized(eventQueue) {
            for (event in eventQueue) {
                if (event.id > lastDeliveredId) {
                    queueToSend.add(event)
                }
            }
        }

        if (queueToSend.isEmpty()) {
            // With nothing to send, onComplete runs right away on the calling thread.
            onComplete?.let { it() }
        } else {
            AsyncTask.execute {
                sendEventsToServer(queueToSend, totalPrice) {
                    if (it) {
                        // Ids are added in ascending order, so the last element holds the highest
                        // id just delivered.
                        lastDeliveredId = queueToSend.last().id
                        // saving id of last delivered event globally
                        val settings = TSettingsClient
                        // The stored id is only ever raised, never lowered.
                        if (settings.loggerToken == token && lastDeliveredId > settings.loggerLastDeliveredId) {
                            settings.loggerLastDeliveredId = lastDeliveredId
                        }
                    }
                    // Runs after both success and failure, so the tick's in-progress flag is
                    // released either way.
                    onComplete?.let { callback -> callback() }
                }
            }
        }
    }

    private fun sendEventsToServer(queueToSend: List<TEvent2>, totalPrice: Double, callback: ((Boolean) -> Unit)) {
        networkClient.logEvents2(queueToSend, totalPrice, token, onSuccess = {
            logDebug("events successfully delivered to the server")
            callback(true)
        }, onError = { errCode, res ->
            logDebug("failed to send some events to the server, errCode: $errCode, res: $res, events: ${queueToSend.joinToString(",") { it.toString() }}")
            callback(false)
        })
    }

    /**
     * Only the first call with a live timer does any work. It flushes only when no tick is
     * delivering and a price is known; otherwise the running tick does the final flush.
     */
    fun finalize() {
        isFinalized = true
        timer?.let {
            it.cancel()
            timer = null

            if (!isDeliveryInProgress.get() && totalPrice >= 0.0) {
                flush()
            }
        }
    }

    /**
     * Only TEvent and ClubcardEvent are queued; any other Loggable is ignored.
     */
    fun postEvent(event: Loggable) {
        val tevent = event as? TEvent
        if (tevent != null) {
            if (tevent.type == TEvent.Type.reset || tevent.type == TEvent.Type.rescan) {
                return
            }

            synchronized(eventQueue) {
                eventQueue.add(TEvent2(id = nextEventId++, eventV1 = tevent))
            }
        }

        val cevent = event as? ClubcardEvent
        if (cevent != null) {
            synchronized(eventQueue) {
                eventQueue.add(TEvent2(id = nextEventId++, ccEvent = cevent))
            }
        }
    }

    /**
     * Only the first non-blank token given before finalization takes effect; later calls change
     * nothing.
     */
    fun setup(token: String) {
        if (this.token.isBlank() && token.isNotBlank() && !isFinalized) {
            this.token = token
            val settings = TSettingsClient
            // A new token resets the stored id to -1, so every event counts as undelivered for it.
            if (settings.loggerToken != token) {
                // reset counter in case of token mismatch
                settings.loggerToken = token
                settings.loggerLastDeliveredId = -1
            }

            timer = Timer()
            timer?.let {
                it.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // getAndSet claims the delivery slot atomically; a tick that finds it
                        // already taken skips this round, and a tick with no price yet returns
                        // before claiming it.
                        if (totalPrice < 0 || isDeliveryInProgress.getAndSet(true)) {
                            return
                        }

                        flush {
                            // After finalization it sends whatever was queued during the flush,
                            // and the flag stays set so no second final flush starts.
                            if (isFinalized) {
                                flush()
                            } else {
                                isDeliveryInProgress.set(false)
                            }

                        }
                    }
                }, TIMER_PERIOD, TIMER_PERIOD)
            }
        }
    }

}
