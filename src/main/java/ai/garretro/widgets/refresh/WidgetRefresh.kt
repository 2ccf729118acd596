package ai.garretro.widgets.refresh

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * The one refresh shape: a single WorkManager unique work that every
 * refresh request goes through.
 */
object WidgetRefresh {

    /**
     * The unique-work name and the tag are separate WorkManager namespaces that happen to share
     * one string.
     */
    const val UNIQUE_WORK = "widgets-refresh"
    const val TAG = "widgets-refresh"

    /**
     * Enqueue a refresh and return its id.
     *
     * * `replace == false` → [ExistingWorkPolicy.KEEP]: start it if nothing
     *   is running, otherwise leave the running attempt alone.
     * * `replace == true` → [ExistingWorkPolicy.REPLACE]: the running attempt
     *   is cancelled and replaced by the new one.
     *
     * The work only runs with a network connection.
     */
    fun enqueue(context: Context, replace: Boolean = false): UUID {
        // Under KEEP, a request still waiting for a network counts as pending, so later
        // non-replacing calls are ignored until it runs.
        val request = OneTimeWorkRequest.Builder(WidgetRefreshWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(TAG)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
        // This is the new request's id. Under KEEP with work already pending, WorkManager discards
        // that request, so the id names no stored work.
        return request.id
    }

    /** Observe a particular attempt through its id rather than through
     *  [UNIQUE_WORK] or [TAG], so the progress shown belongs to that attempt. */
    fun observe(context: Context, id: UUID): Flow<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfoByIdFlow(id)
}
