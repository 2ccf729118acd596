package ai.garretro.widgets.home

import ai.garretro.widgets.refresh.WidgetRefreshState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The diagnostic line at the foot of the home screen.
 *
 * `refresh.json` is *written* by the background worker and *read* here; it
 * is device-only state.
 *
 * Pure, so the phrasing is proven without a device.
 */

private val HOUR_MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm")

private const val NOTHING_YET = "No refresh yet."

fun refreshLine(
    lastRefresh: WidgetRefreshState.State?,
    runningLabel: String?,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // A refresh in progress describes itself.
    if (runningLabel != null) return runningLabel

    // A missing state or a non-positive timestamp means no attempt was ever made.
    if (lastRefresh == null || lastRefresh.lastAttemptMillis <= 0L) return NOTHING_YET
    // Both instants use the same zone, so "today" is the calendar day of nowMillis there, not the
    // last 24 hours.
    val at = Instant.ofEpochMilli(lastRefresh.lastAttemptMillis).atZone(zone)
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    // An attempt at 23:50 seen at 00:10 the next day falls on another date, so it shows as "d MMM,
    // HH:mm", not "23:50 today".
    val whenLabel = if (at.toLocalDate() == today) {
        "${at.format(HOUR_MINUTE)} today"
    } else {
        at.format(DAY_TIME)
    }
    // The when is exhaustive, so a new Outcome does not compile until it is phrased here.
    val outcome = when (lastRefresh.outcome) {
        WidgetRefreshState.Outcome.REFRESHED -> "widgets updated"
        WidgetRefreshState.Outcome.NOTHING_YET -> "nothing new to write"
        WidgetRefreshState.Outcome.SIGNED_OUT -> "not signed in"
        // Only FAILED shows the detail; the other outcomes drop it.
        WidgetRefreshState.Outcome.FAILED ->
            "failed" + (lastRefresh.detail?.let { " — $it" } ?: "")
    }
    return "Last refresh: $whenLabel · $outcome"
}
