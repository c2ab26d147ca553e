// Stand-in for com.livefront:bridge, which no registry serves: hands the state straight to the
// SavedStateHandler given at initialize, in the Bundle the activity saves (no disk cache).
package com.livefront.bridge

import android.content.Context
import android.os.Bundle

object Bridge {
    private var handler: SavedStateHandler? = null

    @JvmStatic
    fun initialize(context: Context, savedStateHandler: SavedStateHandler) {
        handler = savedStateHandler
    }

    @JvmStatic
    fun saveInstanceState(target: Any, state: Bundle) {
        handler?.saveInstanceState(target, state)
    }

    @JvmStatic
    fun restoreInstanceState(target: Any, state: Bundle?) {
        handler?.restoreInstanceState(target, state)
    }
}
