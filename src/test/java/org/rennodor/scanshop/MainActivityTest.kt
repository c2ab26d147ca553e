package org.rennodor.scanshop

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
