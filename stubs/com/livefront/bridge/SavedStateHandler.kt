// Stand-in for com.livefront:bridge, which no registry serves: the app's handler saves and restores state.
package com.livefront.bridge

import android.os.Bundle

interface SavedStateHandler {
    fun saveInstanceState(target: Any, state: Bundle)
    fun restoreInstanceState(target: Any, state: Bundle?)
}
