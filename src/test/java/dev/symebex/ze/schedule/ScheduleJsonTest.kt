package dev.symebex.ze.schedule

import dev.symebex.ze.photoJson
import dev.symebex.ze.scheduleJson
import dev.symebex.ze.segmentJson
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleJsonTest {
    private val now = Instant.parse("2026-12-24T10:00:00Z")
    private val sha = "a".repeat(64)

    @Test
    fun readsAGoodScheduleUnderTheClassesNames() {
        val text = scheduleJson(
            now,
            listOf(segmentJson("e1-green", "green", now, now.plusSeconds(60), sound = false, photo = 5, way = "bus")),
            listOf(photoJson(2, 10, sha), photoJson(5, 20, sha)),
        )
        val schedule = ScheduleJson.read(text)
        assertEquals(ZoneId.of("America/Sao_Paulo"), schedule.zone)
        val segment = schedule.segments.single()
        assertEquals(Light.GREEN, segment.light)
        assertEquals(false, segment.pulse)
        assertEquals(WayOfGoing.BUS, segment.wayOfGoing)
        // Referenced media first, then the rest.
        assertEquals(listOf(5L, 2L), schedule.media.map { it.id })
    }

    @Test
    fun refusesMalformedSchedules() {
        val a = now
        val b = now.plusSeconds(60)
        val c = now.plusSeconds(120)
        val refused = listOf(
            "not json",
            scheduleJson(now, listOf(segmentJson("x", "green", b, a))),
            scheduleJson(now, listOf(segmentJson("x", "green", a, c), segmentJson("y", "red", b, c))),
            scheduleJson(now, listOf(segmentJson("x", "green", a, b), segmentJson("x", "red", b, c))),
            scheduleJson(now, listOf(segmentJson("x", "Green", a, b))),
            scheduleJson(now, listOf(segmentJson("x", "green", a, b, photo = 9))),
            scheduleJson(now, emptyList(), listOf(photoJson(1, 1, "A".repeat(64)))),
            scheduleJson(now, listOf(segmentJson("x", "green", a, b).apply { remove("sound") })),
        )
        for (text in refused) assertThrows(text, InvalidSchedule::class.java) { ScheduleJson.read(text) }
    }
}
