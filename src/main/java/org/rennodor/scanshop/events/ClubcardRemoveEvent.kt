/*
 * Clubcard event marking a removed card; its log JSON carries the operation "remove".
 */
package org.rennodor.scanshop.events

class ClubcardRemoveEvent (clubcard: String) : ClubcardEvent(clubcard) {
    companion object {
        private const val OPERATION: String = "remove"
    }

    override fun toLogJSONString(): String {
        return this.toJSONwithOperation(OPERATION)
    }
}
