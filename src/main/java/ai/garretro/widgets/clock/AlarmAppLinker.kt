package ai.garretro.widgets.clock

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Makes a clock widget open the user's clock app when tapped (SHOW_ALARMS).
 *
 * Best-effort by design: devices with no handler simply don't get a tap handler — no crash.
 */
internal object AlarmAppLinker {

    fun bindIfAvailable(context: Context, views: RemoteViews, viewId: Int) {
        val intent = showAlarmsIntent()
        // With no activity for SHOW_ALARMS the view gets no click handler, so a tap does nothing
        // instead of launching an unresolvable intent.
        if (intent.resolveActivity(context.packageManager) == null) return

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 and an identical intent mean every widget shares one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes.
        val pending = PendingIntent.getActivity(context, 0, intent, flags)
        views.setOnClickPendingIntent(viewId, pending)
    }

    private fun showAlarmsIntent(): Intent =
        Intent("android.intent.action.SHOW_ALARMS").addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
}
