/*
 * Exercises PasswordDialog and NCPasswordDialog through their on-screen keypads, shown over a bare
 * AppCompatActivity. press finds each key by its label among the dialog's buttons, so the tests
 * only read the input field and never write to it. The first test checks how digits, DEL and a
 * rejected PIN change the input and error views. The second checks that NCPasswordDialog hands the
 * listener a hash of the PIN. It also checks that the dialog closes only when the listener returns
 * true.
 */
package org.rennodor.scanshop.util

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.my.R

/** The admin PIN keypads, opened by a caller as the app would; the right PIN is not known here. */
@RunWith(RobolectricTestRunner::class)
class PasswordDialogTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun Dialog.press(vararg labels: String) {
        // Collects every Button under the view, depth-first in child order.
        fun buttons(v: View): List<Button> = if (v is Button) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) } else emptyList()
        val keypad = buttons(window!!.decorView)
        // Each label clicks the first button whose text equals it; a label with no matching button
        // throws NoSuchElementException.
        labels.forEach { label -> keypad.first { it.text == label }.performClick() }
    }

    private fun Dialog.open() = apply {
        show()
        // 100 ms of looper time lets the work queued by show run before any key is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun digitsAndDeleteMakeThePinAndAWrongPinShowsTheError() {
        var confirmed = false
        val dialog = PasswordDialog(activity) { confirmed = true }.open()
        val input = dialog.findViewById<TextView>(R.id.password_input)
        val wrong = dialog.findViewById<TextView>(R.id.password_wrong)
        // 1 and 2 are typed, DEL removes the 2, and 3 follows, giving "13".
        dialog.press("1", "2", "DEL", "3")
        assertEquals("13", input.text.toString())

        // The PIN is wrong: the error shows, the input is hidden and cleared, the listener is not
        // called and the dialog stays open.
        dialog.press("OK")
        assertEquals(View.VISIBLE, wrong.visibility)
        assertEquals(View.GONE, input.visibility)
        assertEquals("", input.text.toString())
        assertFalse(confirmed)
        assertTrue(dialog.isShowing)

        // The next digit hides the error again and starts a new entry.
        dialog.press("4")
        assertEquals(View.GONE, wrong.visibility)
        assertEquals("4", input.text.toString())
    }

    @Test
    fun theListenerJudgesTheSaltedHashOfTheNcPin() {
        val hashes = ArrayList<String>()
        var accept = false
        // The listener receives the hash, and its return value decides; while accept is false the
        // dialog stays open with the error.
        val dialog = NCPasswordDialog(activity) { hashes.add(it); accept }.open()
        dialog.press("7", "0", "OK")
        // The hash is 64 lowercase hex characters.
        assertTrue(hashes[0].matches(Regex("[0-9a-f]{64}")))
        assertEquals(View.VISIBLE, dialog.findViewById<TextView>(R.id.password_wrong).visibility)
        assertTrue(dialog.isShowing)

        accept = true
        dialog.press("7", "0", "OK")
        // The same PIN, 70, gives the same string both times, and a true answer closes the dialog.
        assertEquals(hashes[0], hashes[1])
        assertFalse(dialog.isShowing)
    }
}
