/*
 * Hosts the widget-refresh screen: it loads the signed-in handle and the stored refresh record,
 * handles a sign-in callback URI, and renders WidgetsHome from Compose state fields. Refreshes go
 * through WidgetRefresh.enqueue. Only a replacing enqueue gets a collector on its WorkInfo, which
 * drives the status text and re-reads the record when the work ends. Sign-out cancels that
 * collector and the unique work, clears the widget cache and resets every state field.
 */
package ai.garretro.widgets

import ai.garretro.core.auth.SignInResult
import ai.garretro.ui.theme.GarretroTheme
import ai.garretro.ui.theme.Tron
import ai.garretro.widgets.cache.WidgetCache
import ai.garretro.widgets.home.WidgetsHome
import ai.garretro.widgets.refresh.WidgetRefresh
import ai.garretro.widgets.refresh.WidgetRefreshState

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The small standalone widget-refresh host: sign-in, sign-out and a manual
 * refresh of the widgets, all on one screen.
 */
class MainActivity : ComponentActivity() {

    private val app get() = application as WidgetsApp
    /**
     * These fields are Compose snapshot state, so writing any of them recomposes WidgetsHome with
     * the new values.
     */
    private var handle by mutableStateOf<String?>(null)
    private var message by mutableStateOf<String?>(null)
    private var lastRefresh by mutableStateOf<WidgetRefreshState.State?>(null)
    private var refreshStatus by mutableStateOf<String?>(null)
    private var refreshing by mutableStateOf(false)
    /**
     * Holds the one active WorkInfo collector; it is cancelled before a new one starts and on
     * sign-out, so an old collector cannot overwrite status.
     */
    private var observeJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        handle = app.auth.current()?.handle
        // Read again in onResume, so a record written while the screen was not visible still
        // appears.
        lastRefresh = WidgetRefreshState.read(filesDir)
        // A recreated screen still holds the sign-in callback that it already took.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            GarretroTheme("widgets") {
                Surface(Modifier.fillMaxSize(), color = Tron.colors.bg) {
                    WidgetsHome(
                        handle = handle,
                        lastRefresh = lastRefresh,
                        refreshStatus = refreshStatus,
                        refreshing = refreshing,
                        message = message,
                        onSignIn = { app.auth.startSignIn(this) },
                        onSignOut = ::signOut,
                        onRefresh = { startRefresh(replace = true) },
                    )
                }
            }
        }
        // Opening the app while signed in refreshes anything out of date.
        if (handle != null) refreshIfStale()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later calls to getIntent return this callback rather
        // than the launching intent.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        lastRefresh = WidgetRefreshState.read(filesDir)
    }

    private fun handleIntent(intent: Intent) {
        val uri = intent.data ?: return
        // Only a data URI whose host is "auth" counts as a sign-in callback; no data or any other
        // host does nothing.
        if (uri.host != "auth") return
        // Completion runs in lifecycleScope, so it is cancelled with the activity's lifecycle.
        lifecycleScope.launch {
            when (val result = app.auth.completeSignIn(uri)) {
                is SignInResult.SignedIn -> {
                    handle = result.session.handle
                    message = null
                    startRefresh(replace = true)
                }
                is SignInResult.Failed -> message = "Sign-in failed: ${result.reason}"
            }
        }
    }

    /** Refresh only when there is no record yet or the last attempt is older than
     *  [STALE_AFTER_MS]. */
    private fun refreshIfStale() {
        val state = WidgetRefreshState.read(filesDir)
        // With a last attempt 20 minutes ago, 1,200,000 ms exceeds 900,000 ms and a refresh is
        // enqueued; at 10 minutes, 600,000 ms does not.
        val stale = state == null || System.currentTimeMillis() - state.lastAttemptMillis > STALE_AFTER_MS
        if (stale) startRefresh(replace = false)
    }

    /** Enqueue a refresh. Only a *replacing* enqueue shows the in-progress
     *  indicator and rebinds the observer to the new work. */
    private fun startRefresh(replace: Boolean) {
        val id = WidgetRefresh.enqueue(this, replace = replace)
        // A non-replacing enqueue leaves the indicator, status and any existing collector
        // untouched.
        if (!replace) return
        refreshing = true
        refreshStatus = "Refreshing…"
        observeJob?.cancel()
        observeJob = lifecycleScope.launch {
            WidgetRefresh.observe(this@MainActivity, id).collect { info ->
                when (info?.state) {
                    WorkInfo.State.ENQUEUED -> refreshStatus = "Queued"
                    WorkInfo.State.BLOCKED -> refreshStatus = "Waiting for a network"
                    WorkInfo.State.RUNNING -> refreshStatus = "Refreshing…"
                    null -> {}
                    else -> {
                        refreshing = false
                        refreshStatus = null
                        lastRefresh = WidgetRefreshState.read(filesDir)
                    }
                }
            }
        }
    }

    private fun signOut() {
        // Cancelled before the reset below, so a late WorkInfo update cannot set status again
        // afterwards.
        observeJob?.cancel()
        lifecycleScope.launch {
            app.auth.signOut()
            // Logging out stops any pending refresh and leaves no widget cache behind.
            WorkManager.getInstance(this@MainActivity).cancelUniqueWork(WidgetRefresh.UNIQUE_WORK)
            WidgetCache.clearAll(filesDir)
            handle = null
            message = null
            lastRefresh = null
            refreshStatus = null
            refreshing = false
        }
    }

    private companion object {
        /**
         * 15 × 60,000 ms = 900,000 ms, i.e. fifteen minutes.
         */
        const val STALE_AFTER_MS = 15 * 60_000L
    }
}
