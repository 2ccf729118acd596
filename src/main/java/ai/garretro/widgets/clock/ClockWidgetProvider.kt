/*
 * Renders the digital clock widget from cached settings. Each update reads the settings once,
 * seeding them if needed, and then builds the same views for every id. A blank label is hidden,
 * and the time view gets format strings for both device modes, chosen by use24Hour. The date uses
 * a fixed pattern, and a tap opens the alarms screen through AlarmAppLinker when one is available.
 */
package ai.garretro.widgets.clock

import ai.garretro.widgets.R
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.io.File

class ClockWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val settings = readSettings(context)
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context, settings))
        }
    }

    /**
     * The layout does not depend on size here. The views are rebuilt so that they reflect whatever
     * the cache currently holds.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        val settings = readSettings(context)
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, settings))
    }

    /**
     * The stub asset is read on every call, but ensureFromStub uses it only when no readable cache
     * exists. If the asset cannot be opened, null is passed and DEFAULTS are used.
     */
    private fun readSettings(context: Context): ClockWidgetCache.Settings {
        val dir = File(context.filesDir, ClockWidgetCache.CACHE_DIR)
        val stubJson = try {
            context.assets.open(STUB_ASSET).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
        return ClockWidgetCache.ensureFromStub(dir, stubJson)
    }

    private fun buildViews(context: Context, settings: ClockWidgetCache.Settings): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.clock_widget)
        AlarmAppLinker.bindIfAvailable(context, views, R.id.clock_widget_root)
        // isBlank also hides a label made only of whitespace.
        if (settings.label.isBlank()) {
            views.setViewVisibility(R.id.clock_widget_label, View.GONE)
        } else {
            views.setViewVisibility(R.id.clock_widget_label, View.VISIBLE)
            views.setTextViewText(R.id.clock_widget_label, settings.label)
        }
        // Apply both the 12- and 24-hour formats so the time follows the cached setting
        // whichever mode the device is in.
        views.setCharSequence(R.id.clock_widget_time, "setFormat12Hour", if (settings.use24Hour) "HH:mm" else "h:mm")
        // With the device in 24-hour mode the time is always HH:mm. Only in 12-hour mode does
        // use24Hour choose between HH:mm and h:mm.
        views.setCharSequence(R.id.clock_widget_time, "setFormat24Hour", "HH:mm")
        // The date pattern is the same in both modes, so it does not vary with the clock setting.
        views.setCharSequence(R.id.clock_widget_date, "setFormat12Hour", DATE_FORMAT)
        views.setCharSequence(R.id.clock_widget_date, "setFormat24Hour", DATE_FORMAT)
        return views
    }

    private companion object {
        /**
         * Abbreviated weekday, day of month, then abbreviated month name.
         */
        const val DATE_FORMAT = "EEE, d MMM"
        const val STUB_ASSET = "clock-widget-stub.json"
    }
}
