/*
 * Supplies a RescanUI whose handleRescan does nothing with the activity.
 */
package org.rennodor.scanshop.checkout

class BlankRescanUI : RescanUI {
    override fun handleRescan(activity: RescanBaseActivity) {
    }
}
