/*
 * Checks how refreshLine words a refresh record against a fixed clock in one zone. A record from
 * an earlier calendar day shows its day and month, and one from the same day says "today". A
 * running label replaces the record entirely, and no record gives a fixed sentence.
 */
package ai.garretro.widgets

import ai.garretro.widgets.home.refreshLine
import ai.garretro.widgets.refresh.WidgetRefreshState.Outcome
import ai.garretro.widgets.refresh.WidgetRefreshState.State
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

class RefreshLineTest {

    /**
     * refreshLine is given this zone explicitly, so the day boundary and the printed times do not
     * depend on the machine's default zone.
     */
    private val zone = ZoneId.of("Pacific/Auckland")

    /**
     * Turns a local wall time in that zone into epoch millis, so records and "now" share one
     * clock.
     */
    private fun at(time: String) = LocalDateTime.parse(time).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun phrasesTheDayTheOutcomeAndARunningRefresh() {
        val now = at("2026-03-02T00:10")
        // At 23:50 the record is only twenty minutes before now, yet it falls on the previous day,
        // so the line names the date instead of "today". The detail "timeout" follows the outcome
        // after a dash.
        val lateFailure = State(at("2026-03-01T23:50"), Outcome.FAILED, "timeout")
        assertEquals("Last refresh: 1 Mar, 23:50 · failed — timeout", refreshLine(lateFailure, null, now, zone))
        // The detail of a NOTHING_YET record is not printed; only the outcome's phrase is.
        val earlyToday = State(at("2026-03-02T00:05"), Outcome.NOTHING_YET, "no producer yet")
        assertEquals("Last refresh: 00:05 today · nothing new to write", refreshLine(earlyToday, null, now, zone))
        // A non-null second argument wins over the record, whatever the record holds.
        assertEquals("Refreshing…", refreshLine(lateFailure, "Refreshing…", now, zone))
        assertEquals("No refresh yet.", refreshLine(null, null, now, zone))
    }
}
