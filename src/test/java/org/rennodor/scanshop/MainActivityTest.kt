package org.rennodor.scanshop

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun freshInstallStartsAtTheRegionsEula() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(EulaActivity::class.java.name, started.intent.component?.className)
        assertEquals(9302, started.requestCode)
        assertEquals("MY", started.intent.getStringExtra("nc_region"))
    }
}

/** Runs the main looper until [value] gives something: the app's gates work on background threads. */
fun <T> waitFor(timeoutMs: Long = 10000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
