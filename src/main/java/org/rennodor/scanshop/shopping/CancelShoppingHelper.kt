package org.rennodor.scanshop.shopping

import org.rennodor.scanshop.events.TSession
import org.rennodor.scanshop.networking.TNetworkClient

/**
 * Cancels a shopping session: tells the server, deletes the session file and goes back to the start.
 */
object CancelShoppingHelper {
    fun cancelShopping(networkClient: TNetworkClient, session: TSession?, reason: CancelSessionReason, listener: ShoppingViewModel.ShoppingViewModelListener) {
        // Both cancel callbacks only log, so local cleanup does not depend on the request's
        // outcome.
        session?.let { networkClient.cancelSession(it.token, reason, SessionCancelledCallback, SessionCancelFailedCallback) }
        session?.flush()
        session?.storageFile?.delete()
        // The listener is told even when there was no session.
        listener.onSessionDiscarded()
    }
}
