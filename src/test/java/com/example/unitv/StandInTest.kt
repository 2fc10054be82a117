/*
 * Gives each test the same start: the servers are reset, and the app's cache and loaded flag are
 * cleared. post sends a form or JSON body and returns the reply, and the helpers are built on it.
 * waitFor pumps the main looper while background threads finish.
 */
package com.example.unitv

import android.os.Looper
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.AppFlags
import com.squareup.picasso.PicassoProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val PLAYLIST_URL = "http://iptv.example:8089/get.php?username=demo&password=demo123&type=m3u_plus"
const val PANEL = "https://apps.media-host.example"

/** Base of the tests: the stand-in servers of stubs/ start from data.json and the app from an empty memory. */
abstract class StandInTest {
    @Before
    fun resetAppAndStandIn() {
        resetStandIn()
        // AppCache and AppFlags are reached statically, so their values would carry over from one
        // test to the next.
        AppCache.vodStreams = emptyList()
        AppCache.vodCategories = emptyList()
        AppCache.series = emptyList()
        AppCache.seriesCategories = emptyList()
        AppCache.playlists = emptyList()
        AppCache.userInfo = null
        AppFlags.isLoaded = false
        // Android creates the manifest's providers; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * No timeout is set, and reading the input stream throws IOException when the server answers
     * with an error status.
     */
    fun post(url: String, body: String, json: Boolean = false): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", if (json) "application/json" else "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Reloads the stand-ins' data, with the given top-level keys replaced. */
    fun resetStandIn(overrides: String = "") = post("$PANEL/_reset", overrides, json = true)

    /** What a user does on the panel's site: adds a playlist to a device by its MAC. */
    fun activate(mac: String, name: String, url: String) =
        post("$PANEL/app/api/activate.php", "mac=$mac&name=${enc(name)}&url=${enc(url)}")

    /**
     * Form-encoding keeps names and URLs that contain spaces, & or = from splitting the body.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Idling comes before the check, so that UI work the background has posted counts.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The check throws IllegalStateException after 15 seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
