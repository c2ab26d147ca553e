/*
 * Buffers loggable events in a shared queue and uploads them to the server through TNetworkClient.
 * postEvent appends under the queue's lock and normally marks the logger dirty, and a Timer
 * started in the constructor calls flush every five seconds. When the logger is dirty or the flush
 * is forced, flush copies the queue and sends the copy on a background task. The queue and the
 * dirty flag are both guarded by the queue's monitor, and a failed send sets dirty again so the
 * next tick retries.
 */
package org.rennodor.scanshop.events

import android.content.Context
import android.os.AsyncTask
import form.ncore.runtime.logDebug
import java.util.LinkedList
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import org.rennodor.scanshop.networking.TNetworkClient

class TEventLogger(context: Context, sessionToken: String) {

    var token = sessionToken
    val eventQueue: Queue<Loggable> = LinkedList()
    /**
     * True after a non-silent postEvent or a failed send; cleared as soon as flush starts a send.
     */
    var dirty = false

    private val timer = Timer()
    private val networkClient: TNetworkClient
    companion object {
        private const val TIMER_PERIOD = (5 * 1000).toLong() // 5 sec.
    }

    init {
        networkClient = TNetworkClient(context, null)

        // Runs on the Timer's own thread, first after a five-second delay and then every five
        // seconds, so flush must take the queue lock itself.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                flush()
            }
        }, TIMER_PERIOD, TIMER_PERIOD)
    }

    private fun compressEvents(events: Array<TEvent>): LinkedList<TEvent> {

        var result = LinkedList<TEvent>()
        var i = 0
        while (i < events.size) {
            if (events[i].type.toSimplifiedType() == TEvent.Type.insert ||
                events[i].type.toSimplifiedType() == TEvent.Type.remove ) {

                var count = 0
                val currEvent = events[i]
                while (i < events.size &&
                    events[i].type.toSimplifiedType() == currEvent.type.toSimplifiedType() &&
                    events[i].itemPath == currEvent.itemPath) {
                    count += events[i].argument as? Int ?: 1
                    ++i
                }
                result.add(currEvent.copy(
                    argument = count
                ))

            } else {
                if (events[i].type != TEvent.Type.reset) {
                    result.add(events[i])
                }
                ++i
            }
        }

        return result
    }

    /**
     * Sends only when dirty, unless isFinalFlush forces a send; it clears dirty before the network
     * call, so events posted during the send mark it dirty for the next tick.
     */
    private fun flush(isFinalFlush: Boolean = false) {
        synchronized(eventQueue) {
            if (dirty || isFinalFlush) {
                dirty = false
                logDebug("flushing log")

                // The copy is taken under the lock, so later postEvent calls cannot change the
                // list while it is being sent.
                val queueToSend = LinkedList<Loggable>(eventQueue)

                AsyncTask.execute {
                    if (queueToSend.isNotEmpty()) {
                        sendEventsToServer(queueToSend) {
                            if (!it) {
                                // Retaking the lock keeps this write ordered with postEvent and
                                // flush, so the next tick resends.
                                synchronized(eventQueue) { dirty = true }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun sendEventsToServer(queueToSend: LinkedList<Loggable>, callback: ((Boolean) -> Unit)) {
        networkClient.logEvents(queueToSend, token, onSuccess = {
            logDebug("events successfully delivered to the server")
            callback(true)
        }, onError = { errCode, res ->
            logDebug("failed to send some events to the server, " +
                    "errCode: $errCode, res: $res, " +
                    "events: ${queueToSend.joinToString(",") { it.toLogJSONString() }}")
            callback(false)
        })
    }

    /**
     * Cancels the timer and then runs an ordinary flush, which sends nothing unless the logger is
     * dirty.
     */
    fun finalize() {
        timer.cancel()
        flush()
    }

    /**
     * Sends the current queue even when no new non-silent event has arrived since the last flush.
     */
    fun forceSend() {
        flush(true)
    }

    /**
     * A silent event is queued without setting dirty, so it goes out only with a later dirty flush
     * or a forced one.
     */
    fun postEvent(event: Loggable, silent: Boolean = false) {

        // ignoring reset events
        if ((event is TEvent) && (event.type == TEvent.Type.reset)) {
            return
        }

        synchronized(eventQueue) {
            if (!silent) {
                this.dirty = true
            }

            eventQueue.add(event)
        }
    }
}
