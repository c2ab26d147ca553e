/*
 * Declares one hook that handles a rescan for a given rescan activity.
 */
package org.rennodor.scanshop.checkout;

public interface RescanUI {
    void handleRescan(RescanBaseActivity activity);
}
