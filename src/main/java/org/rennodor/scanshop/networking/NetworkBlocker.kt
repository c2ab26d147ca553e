/*
 * Tracks connectivity and, while the device is offline, inflates the network_block layout over the
 * activity's content, removing it once a connection returns. whenConnected runs a task at once
 * only after onInitialized has been called and while connected; otherwise the task waits in a
 * queue that each connected onReceive drains. registerNetworkBlocker registers for
 * connectivity-change broadcasts and then calls onInitialized, which checks the current state.
 * unregisterNetworkBlocker unregisters only a blocker that has been initialized.
 */
package org.rennodor.scanshop.networking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import java.util.LinkedList
import java.util.Queue

import org.rennodor.scanshop.my.R

class NetworkBlocker(val activity: AppCompatActivity) : BroadcastReceiver() {
    private val TAG = "NetworkBlocker"

    var connected: Boolean = false
    var initialized: Boolean = false
    /**
     * This flag keeps a second overlay from being inflated while one is already shown.
     */
    private var uiBlocked: Boolean = false

    private val taskQueue: Queue<() -> Unit> = LinkedList()

    /**
     * Tasks run in the order they were added. A task that calls whenConnected during the drain
     * runs straight away, because both flags are already true by then.
     */
    private fun executeQueue() {
        while (taskQueue.isNotEmpty())
            taskQueue.poll().invoke()
    }

    /**
     * Passing a null intent makes onReceive judge connectivity from the active network alone.
     */
    fun onInitialized() {
        Log.d(TAG, "blocker initialized")
        initialized = true
        onReceive(activity, null)
    }
    override fun onReceive(context: Context, intent: Intent?) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var networkInfo = connectivityManager.activeNetworkInfo
        var extrasNetwork: NetworkInfo? = null
        if (intent != null) extrasNetwork = intent.getParcelableExtra<NetworkInfo>("networkInfo")
        if (extrasNetwork == null && intent != null) extrasNetwork = intent.getParcelableExtra<NetworkInfo>("networkInfo")
        // The active network is used first. The broadcast's network is used instead when there is
        // no active one, or when the active one is neither connected nor connecting. For example,
        // a null active network plus a connected extra gives connected = true.
        if (networkInfo == null || extrasNetwork != null && !networkInfo.isConnectedOrConnecting) networkInfo = extrasNetwork
        connected = networkInfo != null && networkInfo.isConnectedOrConnecting
        Log.d(TAG, "connection: $connected")
        if (connected)
        {
            Log.d(TAG, "unblocking ui")
            val decorView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            var networkBlock: View?
            // remove every blocking overlay that is still attached
            while(true) {
                // The loop repeats until no view with that id remains, so it also removes overlays
                // that were stacked on top of each other.
                networkBlock = activity.findViewById<View>(R.id.network_block) ?: break
                decorView.removeView(networkBlock)
            }
            uiBlocked = false
        } else if (!connected && !uiBlocked && activity.findViewById<View>(R.id.network_block) == null)
        {
            // This branch is reached only when the device is offline, no block is recorded and no
            // overlay view is present.
            uiBlocked = true
            Log.d(TAG, "blocking ui")
            val decorView = activity.window.decorView
            val contentParent = decorView.findViewById<ViewGroup>(android.R.id.content)
            // Inflating with a parent attaches the overlay as the last child of the content view,
            // so it is drawn above the rest of the content.
            View.inflate(context, R.layout.network_block, contentParent)
        }
        // The queue is drained after the overlay has been removed, so the UI is already unblocked
        // when queued tasks run.
        if (connected) executeQueue()
    }

    fun whenConnected(task: () -> Unit)
    {
        // Until onInitialized runs, tasks are always queued, even if a connection exists.
        if (initialized && connected)
        {
            Log.d(TAG, "initialized and connected, executing")
            task()
        }
        else
        {
            Log.d(TAG, "not initialized, adding to queue")
            taskQueue.add(task)
        }
    }
}

fun AppCompatActivity.registerNetworkBlocker(): NetworkBlocker {
    val pistolReceiver =  NetworkBlocker(this)
    Log.d("pistolReceiver", "registering pistolReceiver $pistolReceiver")
    registerReceiver(pistolReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    pistolReceiver.onInitialized()
    return pistolReceiver
}

fun AppCompatActivity.unregisterNetworkBlocker(pistolReceiver: NetworkBlocker?) {
    // A null or uninitialized blocker is ignored, and unregisterReceiver is not called for it.
    if (pistolReceiver != null && pistolReceiver.initialized)
        unregisterReceiver(pistolReceiver)
}
