/*
 * Success callback for cancelling a session; it only writes a log line.
 */
package org.rennodor.scanshop.shopping

import form.ncore.runtime.logMessage

internal object SessionCancelledCallback: () -> Unit {
    override fun invoke() {
        logMessage("successfully cancelled session")
    }
}
