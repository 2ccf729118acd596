package ai.garretro.widgets.refresh

import ai.garretro.widgets.WidgetsApp
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Runs one refresh attempt and records its outcome.
 *
 * It writes *only* diagnostics: the stubbed producer returns `NOTHING_YET`
 * or `SIGNED_OUT`, and nothing else is rendered.
 */
class WidgetRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val root = applicationContext.filesDir
        // A context that is not WidgetsApp, or no current session, counts as signed out.
        val session = (applicationContext as? WidgetsApp)?.auth?.current()
        val (outcome, detail) = try {
            StubProducer.produce(signedIn = session != null)
        } catch (e: Exception) {
            // An unexpected failure is recorded, not rethrown, so the
            // diagnostics line reports it.
            WidgetRefreshState.Outcome.FAILED to (e.message ?: e.javaClass.simpleName)
        }
        // The write result is ignored. A failed write leaves the previous state in place.
        WidgetRefreshState.write(
            root,
            WidgetRefreshState.State(System.currentTimeMillis(), outcome, detail),
        )
        // Always success, so WorkManager never retries. Failures surface only through the stored
        // state.
        return Result.success()
    }
}
