package org.rennodor.scanshop

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.rennodor.scanshop.settings.TSettingsClient
import shopserver.ShopServer

/**
 * Surefire's listener: starts the replacement shop server once for the test run, without random
 * rescans, and points the app at it (the system property scanshop.serverUrl).
 */
class ShopServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        // Port 0 lets the system choose a free port. baseUrl reports the port actually taken.
        val server = ShopServer(0)
        // A rescan rate of 0.0 keeps server answers from varying between runs.
        server.setRandomRescan(0.0, 1)
        server.start()
        // This is set before any test runs. Tests read the address back from this property, as
        // shopAdmin does.
        System.setProperty("scanshop.serverUrl", server.baseUrl())
    }
}

/** Writes the server address into the settings, as MainActivity does at every start. */
fun pointAtTestShop() = TSettingsClient.setServerUrl(TStaticConfiguration.serverConfiguration.fallbackUrl)

/** Calls the replacement server's admin interface (GET without a body). */
fun shopAdmin(path: String, body: String? = null): JSONObject {
    val connection = URL(System.getProperty("scanshop.serverUrl") + path).openConnection() as HttpURLConnection
    // Any body, even an empty one, turns the call into a POST.
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // The whole response is read as one JSON object. An error status makes inputStream throw.
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

/** Runs the main looper until [value] gives something: the app works on background threads and Volley's. */
fun <T> waitFor(timeoutMs: Long = 10000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling before each check lets callbacks already posted to the main looper run first.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        // The deadline is checked after the value, so a value that appears at the deadline is
        // still returned. Otherwise it throws "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // 20 ms between polls gives background threads time to post their results.
        Thread.sleep(20)
    }
}
