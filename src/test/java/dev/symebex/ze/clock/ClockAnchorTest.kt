package dev.symebex.ze.clock

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClockAnchorTest {
    private val server = Instant.parse("2026-03-02T12:00:00Z")
    private val slowWall = server - Duration.ofHours(1)
    private fun seconds(n: Long) = Duration.ofSeconds(n)

    /** Anchored at running 100 s in boot 3, on a tablet whose wall clock is an hour slow. */
    private val anchor = ClockAnchor.at(server, Reading(slowWall, seconds(100), 3))

    @Test
    fun withinOneBootTheServersTimeRunsOnWithRunningTimeWhateverTheWallSays() {
        assertEquals(server + seconds(60), anchor.now(Reading(Instant.EPOCH, seconds(160), 3)))
        assertEquals(slowWall + seconds(120), anchor.onTheWall(server + seconds(120), Reading(slowWall, seconds(100), 3)))
    }

    @Test
    fun afterARebootTheWallClockPlusWhatItWasBehindIsUsed() {
        assertEquals(slowWall + seconds(10) + Duration.ofHours(1), anchor.now(Reading(slowWall + seconds(10), seconds(5), 4)))
        // Running time that went back within the same boot count counts as another run, too.
        assertEquals(slowWall + Duration.ofHours(1), anchor.now(Reading(slowWall, seconds(50), 3)))
    }

    @Test
    fun aClockBehindTheSchedulesGenerationIsWrongAndStaysWrongAcrossAReboot() {
        val fine = anchor.followed(Reading(slowWall, seconds(160), 3), server + seconds(60))
        assertFalse(fine.wrong)
        // After a reboot the wall clock was set back a further hour: behind what the server generated.
        val rebooted = fine.followed(Reading(slowWall - Duration.ofHours(1), seconds(5), 4), server)
        assertTrue(rebooted.wrong)
        assertEquals(4, rebooted.boot)
        assertTrue(rebooted.followed(Reading(slowWall, seconds(6), 4), Instant.EPOCH).wrong)
    }
}
