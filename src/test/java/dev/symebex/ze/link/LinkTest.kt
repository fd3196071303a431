package dev.symebex.ze.link

import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.symebex.ze.MainActivity
import dev.symebex.ze.R
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private lateinit var server: ZeServerStandIn

    @Before
    fun start() {
        KeyStoreStandIn.install()
        server = ZeServerStandIn(File("stubs/family")).start()
    }

    @After
    fun stop() = server.stop()

    private fun tryToLink(activity: MainActivity, address: String, code: String) {
        activity.findViewById<EditText>(R.id.link_address).setText(address)
        activity.findViewById<EditText>(R.id.link_code).setText(code)
        activity.findViewById<Button>(R.id.link_go).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.findViewById<Button>(R.id.link_go).let { it == null || it.isEnabled } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theRightCodeLinksSavesAndGoesOn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tryToLink(activity, server.address, server.code)
        val store = LinkStore(activity)
        assertEquals(server.address, store.link()?.server)
        assertNotNull(store.key())
        assertTrue(activity.getSystemService(JobScheduler::class.java).allPendingJobs.isNotEmpty())
        // The next screen: the first missing permission.
        assertNull(activity.findViewById<EditText>(R.id.link_address))
        assertNotNull(activity.findViewById<TextView>(R.id.permission_title))
    }

    @Test
    fun wrongCodesThenTooManyTriesSayWhy() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wrong = activity.findViewById<TextView>(R.id.link_wrong)
        tryToLink(activity, server.address, "WRONG123")
        assertEquals(activity.getString(R.string.link_wrong_code), wrong.text.toString())
        repeat(5) { tryToLink(activity, server.address, "WRONG123") }
        assertEquals("Too many tries. Wait 10 minutes.", wrong.text.toString())
        assertNull(LinkStore(activity).link())
    }

    @Test
    fun theLinkScreenChecksBeforeSendingAndSaysEachRefusal() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val context = activity.applicationContext
        fun linkScreenSays(address: String, code: String = "ABCDEFGH"): String {
            tryToLink(activity, address, code)
            return activity.findViewById<TextView>(R.id.link_wrong).text.toString()
        }
        assertEquals(context.getString(R.string.link_wrong_address), linkScreenSays(""))
        assertEquals(context.getString(R.string.link_short_code), linkScreenSays(server.address, "ABCDEFG"))
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var wait: String? = null
        plain.createContext("/api/link") { exchange ->
            wait?.takeIf { it != "none" }?.let { exchange.responseHeaders.add("Retry-After", it) }
            exchange.sendResponseHeaders(if (wait == null) 404 else 429, -1)
            exchange.close()
        }
        plain.start()
        val address = "http://127.0.0.1:${plain.address.port}"
        try {
            assertEquals(context.getString(R.string.link_not_ze), linkScreenSays(address))
            // Rounded up to whole minutes, never 0, and the usual 15 when the server gives none.
            wait = "61"
            assertEquals("Too many tries. Wait 2 minutes.", linkScreenSays(address))
            wait = "0"
            assertEquals("Too many tries. Wait 1 minute.", linkScreenSays(address))
            wait = "none"
            assertEquals("Too many tries. Wait 15 minutes.", linkScreenSays(address))
        } finally {
            plain.stop(0)
        }
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(context.getString(R.string.link_offline), linkScreenSays(server.address))
    }
}
