/*
 * Runs on the main looper and turns TEvent messages sent with TSession.PUSH_ID into calls on a
 * TDispatcher. Each event type maps to one callback, and insert also passes its count and creation
 * date. The dispatcher is held through a WeakReference, so once it has been collected, incoming
 * events are dropped silently.
 */
package org.rennodor.scanshop.events

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Date

class THandler(private val dispatcher: WeakReference<TDispatcher>) : Handler(Looper.getMainLooper()) {
    private val TAG = "THandler"

    interface TDispatcher {
        fun onAddCount(itemPath: String, delta: Int)
        fun onRemCount(itemPath: String, delta: Int)
        fun onInsert(itemPath: String, count: Int, timestamp: Date?)
        fun onRemove(itemPath: String)
        fun onReset()
        fun onRescan()
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what == TSession.PUSH_ID) {
            Log.d(TAG, "MESSAGE RECEIVED")
        }
        // Messages with another what value or a non-TEvent obj are ignored after the log line
        // above.
        if (msg.what == TSession.PUSH_ID && msg.obj is TEvent) {
            val event = (msg.obj as? TEvent)!!
            Log.d(TAG, "MESSAGE HAS EVENT, type: ${event.type}")
            when (event.type) {
                // For addCount and remCount, argument must be an Int holding the delta, or the
                // cast throws.
                TEvent.Type.addCount -> dispatcher.get()?.onAddCount(event.itemPath, event.argument as Int)
                TEvent.Type.remCount -> dispatcher.get()?.onRemCount(event.itemPath, event.argument as Int)
                // The argument here is the inserted count, and createdDate goes through as the
                // timestamp, which may be null.
                TEvent.Type.insert -> dispatcher.get()?.onInsert(
                    event.itemPath,
                    event.argument as Int,
                    event.createdDate
                )
                TEvent.Type.remove -> dispatcher.get()?.onRemove(event.itemPath)
                TEvent.Type.reset -> dispatcher.get()?.onReset()
                TEvent.Type.rescan -> dispatcher.get()?.onRescan()
            }
        }
    }
}
