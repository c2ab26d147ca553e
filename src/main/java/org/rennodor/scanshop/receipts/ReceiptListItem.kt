/*
 * One receipt row; its calendar also serves as its identity when new pages are merged.
 */
package org.rennodor.scanshop.receipts

import java.util.Calendar

data class ReceiptListItem(
    val price: String,
    val location: String,
    val calendar: Calendar,
    val url: String
) {
}
