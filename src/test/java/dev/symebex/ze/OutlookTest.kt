package dev.symebex.ze

import dev.symebex.ze.screen.FamilyMark
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OutlookTest {
    private val now = Instant.parse("2026-03-02T12:00:00Z")
    private val week = Duration.ofDays(7)

    @Test
    fun theMarkIsAWrongClockFirstThenSilenceAfterSevenDays() {
        assertEquals(FamilyMark.CLOCK_WRONG, Outlook(null, now, clockWrong = true, lastSync = now - week - week).mark)
        assertEquals(FamilyMark.CLOCK_WRONG, Outlook(null, now, clockWrong = true).mark)
        assertEquals(FamilyMark.SILENT, Outlook(null, now, false, now - week - Duration.ofSeconds(1)).mark)
        assertNull(Outlook(null, now, false, now - week).mark)
        assertNull(Outlook(null, now, false, null).mark)
    }
}
