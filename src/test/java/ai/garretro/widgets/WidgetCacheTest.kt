/*
 * Checks WidgetCache's file round trip for each kind, and how parse treats malformed input. A
 * snapshot written for one kind cannot be read as another kind. parse returns null when one kind's
 * file text is parsed as a different kind. Clearing a kind's file makes read return null again.
 */
package ai.garretro.widgets

import ai.garretro.widgets.cache.WidgetCache
import ai.garretro.widgets.cache.WidgetCache.Kind
import ai.garretro.widgets.cache.WidgetCache.Row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class WidgetCacheTest {

    @Test
    fun snapshotRoundTripsThroughItsKindsFileOnly() {
        val root = Files.createTempDirectory("cache").toFile()
        // Row with two arguments leaves its third field at its default, and equality of the whole
        // snapshot covers that default.
        val snapshot = WidgetCache.Snapshot(42L, null, listOf(Row("a", "Standup", "09:30"), Row("b", "Lunch")))
        // write and clear return true when they succeed, and the test requires both.
        assertTrue(WidgetCache.write(root, Kind.PLANNING, snapshot))
        assertEquals(snapshot, WidgetCache.read(root, Kind.PLANNING))
        assertNull(WidgetCache.read(root, Kind.WEATHER))
        assertNull(WidgetCache.parse(Kind.WEATHER, File(root, "widgets/planning.json").readText()))
        assertTrue(WidgetCache.clear(root, Kind.PLANNING))
        assertNull(WidgetCache.read(root, Kind.PLANNING))
    }

    @Test
    fun parseSkipsRowsThatAreEmptyOrNotObjects() {
        // The first row, with empty id and primary, is dropped, and the bare number 3 is dropped
        // because it is not an object. The last row is kept, with its missing id read as "".
        val rows = WidgetCache.parse(Kind.EMAIL, """{"widget":"email","rows":[{"id":"","primary":""},3,{"primary":"kept"}]}""")!!.rows
        assertEquals(listOf(Row("", "kept")), rows)
        // A document with no rows array gives an empty list rather than null.
        assertEquals(emptyList<Row>(), WidgetCache.parse(Kind.EMAIL, """{"widget":"email"}""")!!.rows)
    }
}
