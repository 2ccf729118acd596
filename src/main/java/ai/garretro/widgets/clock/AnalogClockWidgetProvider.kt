/*
 * Rebuilds the analog clock widget's views whenever the host asks for an update or a widget's size
 * options change, and pushes them to the given ids. Each build makes a tap open the alarms screen
 * through AlarmAppLinker when a handler exists. On Android S and later it also sizes the face as a
 * square that fits inside the widget's smaller minimum dimension, less padding.
 */
package ai.garretro.widgets.clock

import ai.garretro.widgets.R
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews

class AnalogClockWidgetProvider : AppWidgetProvider() {

    /**
     * Views are built separately for each id because the face size depends on that widget's own
     * options.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context, appWidgetManager, id))
        }
    }

    /**
     * A resize rebuilds the views so that the face is sized to the new bounds.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        appWidgetManager.updateAppWidget(
            appWidgetId,
            buildViews(context, appWidgetManager, appWidgetId),
        )
    }

    private companion object {
        /**
         * Used when the options carry no minimum width or height.
         */
        const val FALLBACK_SIZE_DP = 90
        /**
         * Padding on each side, so it is subtracted twice from the smaller side.
         */
        const val ROOT_PADDING_DP = 8

        fun buildViews(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.analog_clock_widget)
            AlarmAppLinker.bindIfAvailable(context, views, R.id.analog_clock_widget_root)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, FALLBACK_SIZE_DP)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, FALLBACK_SIZE_DP)
                // For example, a min width of 110 and a min height of 90 give 90 - 16 = 74 dp. A
                // widget narrower than 16 dp is clamped to 1 dp, so the size never becomes zero or
                // negative.
                val sizeDp = (minOf(minW, minH) - ROOT_PADDING_DP * 2).coerceAtLeast(1).toFloat()
                // Pin the face to a square dp size derived from the provider's current options.
                views.setViewLayoutWidth(
                    R.id.analog_clock_widget_face,
                    sizeDp,
                    TypedValue.COMPLEX_UNIT_DIP,
                )
                // The height takes the same value as the width, so the face stays square.
                views.setViewLayoutHeight(
                    R.id.analog_clock_widget_face,
                    sizeDp,
                    TypedValue.COMPLEX_UNIT_DIP,
                )
            }

            return views
        }
    }
}
