package form.ncore.runtime

/** Told by [ConnectionBroadcastReceiver] when the handset is connected (unlocked) or disconnected (locked). */
interface ConnectionEventListener {
    /**
     * onConnected means the handset is unlocked and onDisconnected means it is locked, so an
     * implementation must handle both.
     */
    fun onConnected()
    fun onDisconnected()
}
