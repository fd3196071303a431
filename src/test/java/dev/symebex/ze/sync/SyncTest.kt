/*
 * Runs one sync pass at a time against a ZeServerStandIn that serves a temporary copy of
 * stubs/family, so a test may rewrite the server's files without touching the originals. Each test
 * starts linked. pass() builds LinkStore, ThisTablet, ZeServer and Sync anew on each call and
 * returns the SyncResult. The tests then read ScheduleStore, MediaFiles and the reports the server
 * recorded. Cases that depend on time move Robolectric's system clock and the boot count instead
 * of waiting.
 */
package dev.symebex.ze.sync

import android.content.Context
import android.provider.Settings
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import dev.symebex.ze.MainActivity
import dev.symebex.ze.R
import dev.symebex.ze.link.LinkStore
import dev.symebex.ze.link.linkTablet
import dev.symebex.ze.schedule.MediaFiles
import dev.symebex.ze.schedule.ScheduleStore
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A new temporary folder for each test instance, filled in link() and deleted in stop().
     */
    private val family: File = Files.createTempDirectory("family").toFile()
    private lateinit var server: ZeServerStandIn

    @Before
    fun link() {
        File("stubs/family").copyRecursively(family)
        KeyStoreStandIn.install()
        server = ZeServerStandIn(family).start()
        assertTrue(linkTablet(context, server.address, server.code) is LinkAnswer.Linked)
    }

    @After
    fun stop() {
        server.stop()
        family.deleteRecursively()
    }

    /** One pass, as SyncJob runs it. */
    private fun pass(): SyncResult {
        val store = LinkStore(context)
        // With no stored link there is nothing to sync, and that case reads as DONE.
        val link = store.link() ?: return SyncResult.DONE
        val tablet = ThisTablet(context, link)
        return Sync(ZeServer(link.server, store.open(link), tablet::reading), tablet).run { false }
    }

    /**
     * The downloaded file for media id 1, or null while it is not present.
     */
    private val photo get() = MediaFiles(context).find(1)

    @Test
    fun aPassAppliesReportsAndDownloads() {
        assertEquals(SyncResult.DONE, pass())
        assertEquals(2, ScheduleStore(context).load()?.segments?.size)
        assertArrayEquals(File(family, "1.png").readBytes(), photo?.readBytes())
        // Reported before the download and again once the files changed.
        assertEquals(2, server.reports.size)
        assertEquals("[]", server.reports[0].getJSONArray("media_ids").toString())
        // The second report lists id 1 once the download has finished; the first went out before
        // any file was present.
        assertEquals("[1]", server.reports[1].getJSONArray("media_ids").toString())
    }

    @Test
    fun downloadsResumeByRangeAndRefuseAWrongDigest() {
        val whole = File(family, "1.png").readBytes()
        // Saves the server's current schedule locally first, so the single media entry and its
        // partial-file path exist before any pass runs.
        val schedule = ScheduleStore(context).apply { save(server.schedule().toString()) }.load()!!
        val part = MediaFiles(context).part(schedule.media.single())
        // The first 100 bytes are the real file's, so the pass fetches only the rest from offset
        // 100, and the joined bytes equal the whole file.
        part.writeBytes(whole.copyOf(100))
        assertEquals(SyncResult.DONE, pass())
        assertArrayEquals(whole, photo?.readBytes())

        // A first half that is not the file's: the rest is resumed after it, and the digest refuses it.
        MediaFiles(context).keepOnly(emptySet())
        // The finished photo was dropped just above, so the pass must download again, starting
        // from this 100-byte part that is all zeros.
        part.writeBytes(ByteArray(100))
        assertEquals(SyncResult.DONE, pass())
        assertNull(photo)
        assertTrue(MediaFiles(context).wasWrong(schedule.media.single()))
    }

    @Test
    fun aMalformedScheduleIsRefusedAndTheLastGoodOneKept() {
        assertEquals(SyncResult.DONE, pass())
        val good = ScheduleStore(context).load()!!.changeSeq
        // A schedule with one segment that has only an id and two relative times; the pass must
        // refuse it with TRY_AGAIN and keep the stored changeSeq.
        File(family, "schedule.json").writeText(
            """{"segments": [{"id": "x", "starts_at": "+1m", "ends_at": "+2m"}]}""",
        )
        // Gives the rewritten file a modification time ten seconds ahead of now, later than the
        // time it had when the first pass ran.
        File(family, "schedule.json").setLastModified(System.currentTimeMillis() + 10_000)
        assertEquals(SyncResult.TRY_AGAIN, pass())
        assertEquals(good, ScheduleStore(context).load()?.changeSeq)
    }

    @Test
    fun refusedForTenMinutesInOneBootErasesEverything() {
        assertEquals(SyncResult.DONE, pass())
        // From here the server refuses the tablet's key, and each pass answers TRY_AGAIN until the
        // refusal has lasted ten minutes within one boot.
        server.unlink()
        assertEquals(SyncResult.TRY_AGAIN, pass())
        // Nine minutes refused, still under the ten.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9))
        assertEquals(SyncResult.TRY_AGAIN, pass())
        // A reboot starts the ten minutes over.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(SyncResult.TRY_AGAIN, pass())
        assertNotNull(LinkStore(context).link())

        // Ten more minutes make twelve in the new boot, past the limit. The pass then erases the
        // link, the schedule and the media, and answers UNLINKED.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        assertEquals(SyncResult.UNLINKED, pass())
        assertNull(LinkStore(context).link())
        assertNull(ScheduleStore(context).load())
        assertFalse(MediaFiles(context).present().isNotEmpty())
        // With the link gone, MainActivity shows the link form again.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.link_address))
    }
}
