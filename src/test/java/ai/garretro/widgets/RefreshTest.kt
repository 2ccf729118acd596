/*
 * Drives the refresh path under Robolectric through the app's WorkManager queue and its files
 * directory. Opening the main screen may enqueue the unique refresh work, depending on the saved
 * session and the saved record. The worker writes a record that WidgetRefreshState.read returns,
 * and the home screen phrases that record with refreshLine. Tests therefore seed a session through
 * TokenStore, or a record through WidgetRefreshState.write, before calling Host.open. Host is
 * closed after every test.
 */
package ai.garretro.widgets

import ai.garretro.core.auth.Session
import ai.garretro.core.auth.TokenStore
import ai.garretro.widgets.home.refreshLine
import ai.garretro.widgets.refresh.WidgetRefresh
import ai.garretro.widgets.refresh.WidgetRefreshState
import ai.garretro.widgets.refresh.WidgetRefreshState.Outcome
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RefreshTest {

    @After
    fun close() = Host.close()

    /**
     * The third argument is 900 seconds ahead of now, in epoch seconds, not millis.
     */
    private fun signedIn() = TokenStore(Host.app).save(Session("ada", "b1", System.currentTimeMillis() / 1_000 + 900, "r1"))

    /**
     * get() blocks on WorkManager's future and returns every WorkInfo queued under the unique
     * name, finished or not.
     */
    private fun work() = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork(WidgetRefresh.UNIQUE_WORK).get()

    /**
     * The button is found by its "refresh" tag; it counts as disabled when its semantics config
     * holds SemanticsProperties.Disabled. The !! fails the test if the tag is missing.
     */
    private fun refreshDisabled(screen: MainActivity) =
        Host.tagged(screen, "refresh")!!.config.contains(SemanticsProperties.Disabled)

    @Test
    fun refreshWidgetsWaitsForTheNetworkThenShowsTheLastRefresh() {
        signedIn()
        val screen = Host.open(online = false).get()
        // Opening signed in with no record enqueued a refresh; it waits for the network.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        // Clicking while the work is still waiting shows "Queued" and keeps the button disabled
        // until the work finishes.
        Host.click(screen, "refresh")
        Host.await("queued") { "Queued" in Host.texts(screen) }
        assertTrue(refreshDisabled(screen))
        Host.validateNetwork()
        // Any HH:MM is accepted, so the check does not depend on when the test runs.
        val done = Regex("Last refresh: \\d\\d:\\d\\d today · nothing new to write")
        Host.await("the refresh") { Host.texts(screen).any { done.matches(it) } }
        assertFalse(refreshDisabled(screen))
    }

    @Test
    fun aRefreshWithNoSessionRecordsSignedOut() {
        Host.open()
        // No session was saved, so the worker runs signed out and records SIGNED_OUT.
        WidgetRefresh.enqueue(Host.app)
        // Waits until a record file exists, then reads it.
        Host.await("the record") { WidgetRefreshState.read(Host.app.filesDir) != null }
        val state = WidgetRefreshState.read(Host.app.filesDir)!!
        assertEquals(Outcome.SIGNED_OUT, state.outcome)
        // With the default clock and zone only the suffix is predictable, so only that is checked.
        assertTrue(refreshLine(state, null).endsWith(" · not signed in"))
    }

    @Test
    fun openingSignedInRefreshesARecordOlderThanFifteenMinutesOnly() {
        signedIn()
        // Opens offline, so any enqueued work stays queued and shows up in work().
        fun opensAfterMinutes(minutes: Long): Boolean {
            val at = System.currentTimeMillis() - minutes * 60_000
            WidgetRefreshState.write(Host.app.filesDir, WidgetRefreshState.State(at, Outcome.NOTHING_YET))
            Host.open(online = false)
            return work().isNotEmpty()
        }
        // The queue is not cleared between the two calls, so the 10-minute case must run first. If
        // it ran second, work left by the 16-minute case would make it look as if it had enqueued.
        assertFalse(opensAfterMinutes(10))
        assertTrue(opensAfterMinutes(16))
    }

    @Test
    fun readForgivesAMissingFileTextThatIsNotJsonAndAnUnknownOutcome() {
        // A fresh empty directory has no record, so read returns null.
        val root = Files.createTempDirectory("state").toFile()
        assertNull(WidgetRefreshState.read(root))
        // The record lives at widgets/refresh.json under the given root.
        val file = File(root, "widgets/refresh.json").apply { parentFile!!.mkdirs() }
        file.writeText("not json")
        assertNull(WidgetRefreshState.read(root))
        // An outcome name read does not know falls back to NOTHING_YET, and a JSON null detail
        // reads as Kotlin null.
        file.writeText("""{"lastAttemptMillis": 5, "outcome": "exploded", "detail": null}""")
        assertEquals(WidgetRefreshState.State(5L, Outcome.NOTHING_YET, null), WidgetRefreshState.read(root))
    }
}
