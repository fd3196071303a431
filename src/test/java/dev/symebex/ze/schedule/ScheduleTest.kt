package dev.symebex.ze.schedule

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest {
    private val nine = Instant.parse("2026-03-02T12:00:00Z")
    private fun minutes(n: Long) = nine + Duration.ofMinutes(n)
    private fun segment(id: String, light: Light, from: Long, to: Long) =
        Segment(id, light, minutes(from), minutes(to), "Go", "School", null, null, null, true, true, true)

    private val schedule = Schedule(
        changeSeq = 1, generatedAt = nine, serverNow = nine, zone = ZoneId.of("UTC"),
        segments = listOf(segment("a-yellow", Light.YELLOW, 0, 5), segment("a-green", Light.GREEN, 5, 10), segment("b-red", Light.RED, 20, 21)),
    )

    @Test
    fun aSegmentShowsFromItsStartUpToButNotAtItsEnd() {
        assertNull(schedule.showingAt(nine - Duration.ofMillis(1)))
        assertEquals("a-yellow", schedule.showingAt(nine)?.segment?.id)
        assertEquals("a-green", schedule.showingAt(minutes(5))?.segment?.id)
        assertNull(schedule.showingAt(minutes(10)))
    }

    @Test
    fun yellowCoversForItsFirstTwoMinutesThenShowsAsTheStrip() {
        assertTrue(schedule.showingAt(minutes(2) - Duration.ofMillis(1))!!.covers)
        assertFalse(schedule.showingAt(minutes(2))!!.covers)
        assertTrue(schedule.showingAt(minutes(9))!!.covers)
        assertFalse(schedule.showingAt(minutes(20))!!.covers)
        // A yellow no longer than two minutes covers throughout.
        assertTrue(segment("c", Light.YELLOW, 0, 2).covers(minutes(2) - Duration.ofMillis(1)))
    }

    @Test
    fun changesAreTheDistinctStartsShrinksAndEndsStrictlyAfterNowInOrder() {
        assertEquals(listOf(minutes(2), minutes(5), minutes(10), minutes(20), minutes(21)), schedule.changesAfter(nine, 10))
        assertEquals(listOf(minutes(5), minutes(10)), schedule.changesAfter(minutes(2), 2))
        assertEquals(emptyList<Instant>(), schedule.changesAfter(minutes(21), 10))
    }
}
