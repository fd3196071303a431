package dev.symebex.ze.link

import android.app.job.JobScheduler
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.symebex.ze.MainActivity
import dev.symebex.ze.R
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import java.io.File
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
}
