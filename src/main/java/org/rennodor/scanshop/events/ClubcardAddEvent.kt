/*
 * Clubcard event marking an added card; its log JSON carries the operation "add".
 */
package org.rennodor.scanshop.events

class ClubcardAddEvent(clubcard: String) : ClubcardEvent(clubcard) {
    companion object {
        private const val OPERATION: String = "add"
    }

    override fun toLogJSONString(): String {
        return this.toJSONwithOperation(OPERATION)
    }
}
