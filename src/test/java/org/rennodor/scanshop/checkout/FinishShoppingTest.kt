/*
 * Runs finishShopping on fresh branch-1001 baskets and checks which screen the app opens next:
 * PaymentActivity for an accepted basket, DiffActivity for a price difference, and RescanActivity
 * with a list of reasons for an age-checked article or for a shopper who says not all items were
 * scanned.
 */
package org.rennodor.scanshop.checkout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rennodor.scanshop.DiffActivity
import org.rennodor.scanshop.RescanActivity
import org.rennodor.scanshop.shopAdmin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinishShoppingTest {
    @Test
    fun anAcceptedBasketGoesToPayment() {
        val next = finishShopping(shopping("1001", "9555012345676" to 2))
        assertEquals(PaymentActivity::class.java.name, next.component?.className)
        val state = shopAdmin("/admin/state?token=" + next.getStringExtra("token")).getJSONObject("session")
        assertEquals("AWAITING_PAYMENT", state.getString("state"))
        // 4711 is finishShopping's default exit code, and the server records it in lastEnd.
        assertEquals(4711, state.getJSONObject("lastEnd").getLong("exitCode"))
        assertEquals(43.8, state.getJSONObject("basket").getDouble("totalPrice"), 0.001)
    }

    @Test
    fun aPriceDifferenceAnAgeCheckOrAskedAssistanceGoOnToTheirScreens() {
        // the server does not take the sale tag's price: error 6, the difference list
        val diff = finishShopping(shopping("1001", "97195560012345680000000005" to 2))
        assertEquals(DiffActivity::class.java.name, diff.component?.className)
        // The difference screen gets the basket total as a Double extra.
        assertEquals(8.4, diff.getDoubleExtra("totalPrice", 0.0), 0.001)

        val ageCheck = finishShopping(shopping("1001", "9559876543216" to 1))
        assertEquals(RescanActivity::class.java.name, ageCheck.component?.className)
        // The reasons must be exactly [AGE_CHECK].
        assertEquals(arrayListOf(RescanReason.AGE_CHECK), ageCheck.getSerializableExtra("reasons"))

        // allScanned = false presses the dialog's secondary button.
        val assistance = finishShopping(shopping("1001", "9555012345676" to 1), allScanned = false)
        assertEquals(RescanActivity::class.java.name, assistance.component?.className)
        assertEquals(arrayListOf(RescanReason.ASSISTANCE), assistance.getSerializableExtra("reasons"))
        // For assistance, the basket's items go along to the rescan screen as well.
        assertTrue(assistance.hasExtra("shoppingItems"))
    }
}
