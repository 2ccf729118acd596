/*
 * Robolectric tests of the digital and analog clock widgets. They cover settings seeded from an
 * asset and re-read on each update, the size of the analog face, the tap that opens a clock app,
 * the hand-angle arithmetic, and settings parsing. Widgets are created through the shadow
 * AppWidgetManager. Each check inspects the views built from the provider's RemoteViews.
 */
package ai.garretro.widgets

import ai.garretro.widgets.clock.AnalogClockWidgetProvider
import ai.garretro.widgets.clock.ClockHandAngles
import ai.garretro.widgets.clock.ClockWidgetCache
import ai.garretro.widgets.clock.ClockWidgetProvider
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextClock
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class ClockWidgetsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(app)

    /**
     * Later updates change this same view in place. That is why label and time, fetched before
     * onUpdate, show its effects.
     */
    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    @Test
    fun digitalClockSeedsItsSettingsFromTheAssetThenFollowsTheSavedOnes() {
        // Creating the widget runs its first update, which the test expects to write settings.json
        // with the asset's label.
        val id = shadowOf(manager).createWidget(ClockWidgetProvider::class.java, R.layout.clock_widget)
        val settings = File(app.filesDir, "clock-widget/settings.json")
        assertEquals("Local time", ClockWidgetCache.read(settings.parentFile!!)!!.label)
        val label = view(id).requireViewById<TextView>(R.id.clock_widget_label)
        val time = view(id).requireViewById<TextClock>(R.id.clock_widget_time)
        val date = view(id).requireViewById<TextClock>(R.id.clock_widget_date)
        assertEquals(View.VISIBLE to "Local time", label.visibility to label.text.toString())
        // The 24-hour settings put HH:mm into both formats, so the device's 12/24-hour choice
        // gives the same display.
        assertEquals(listOf("HH:mm", "HH:mm", "EEE, d MMM", "EEE, d MMM"), listOf(time.format12Hour, time.format24Hour, date.format12Hour, date.format24Hour).map { it.toString() })

        // A blank label and use24Hour false: the label is hidden, and the 12-hour format becomes
        // h:mm.
        settings.writeText("""{"label": "  ", "use24Hour": false}""")
        ClockWidgetProvider().onUpdate(app, manager, intArrayOf(id))
        assertEquals(View.GONE, label.visibility)
        assertEquals("h:mm", time.format12Hour.toString())
    }

    @Test
    fun analogFaceIsTheSmallerSideLessThePadding() {
        val id = shadowOf(manager).createWidget(AnalogClockWidgetProvider::class.java, R.layout.analog_clock_widget)
        val face = view(id).requireViewById<View>(R.id.analog_clock_widget_face)
        val density = app.resources.displayMetrics.density
        // Dividing pixels by density converts them back to dp. The face is expected to be 74 dp
        // square.
        assertEquals(74f to 74f, face.layoutParams.width / density to face.layoutParams.height / density)
        val options = Bundle().apply {
            // At 110 × 90 dp the smaller side is 90, and 90 − 74 leaves 16 dp of padding in total.
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90)
        }
        manager.updateAppWidgetOptions(id, options)
        // Zeroing the size first shows that onAppWidgetOptionsChanged itself sets it back.
        face.layoutParams = face.layoutParams.apply { width = 0; height = 0 }
        AnalogClockWidgetProvider().onAppWidgetOptionsChanged(app, manager, id, options)
        assertEquals(74f to 74f, face.layoutParams.width / density to face.layoutParams.height / density)
    }

    @Test
    fun aTapOpensTheClockAppOnlyWhereOneResolves() {
        val digital = shadowOf(manager).createWidget(ClockWidgetProvider::class.java, R.layout.clock_widget)
        // Nothing resolves SHOW_ALARMS yet, so the root has no click listener.
        assertFalse(view(digital).requireViewById<View>(R.id.clock_widget_root).hasOnClickListeners())
        val clockApp = ComponentName("com.example.clock", "com.example.clock.AlarmsActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(clockApp)
        // An implicit intent resolves only to filters that include CATEGORY_DEFAULT.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            clockApp,
            IntentFilter("android.intent.action.SHOW_ALARMS").apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        // The digital widget is updated again to pick up the new resolver. The analog one is
        // created afterwards, so its first update already sees it.
        ClockWidgetProvider().onUpdate(app, manager, intArrayOf(digital))
        val analog = shadowOf(manager).createWidget(AnalogClockWidgetProvider::class.java, R.layout.analog_clock_widget)
        assertTrue(view(digital).requireViewById<View>(R.id.clock_widget_root).hasOnClickListeners())
        assertTrue(view(analog).requireViewById<View>(R.id.analog_clock_widget_root).hasOnClickListeners())
    }

    @Test
    fun handAnglesCreepAndWrap() {
        // 10:30:00 gives hour 315 (10.5 × 30) and minute 180 (30 × 6), and 12:00 wraps to 0.
        assertEquals(ClockHandAngles.Angles(315f, 180f, 0f), ClockHandAngles.of(10, 30, 0))
        assertEquals(ClockHandAngles.Angles(0f, 0f, 0f), ClockHandAngles.of(12, 0, 0))
        // Hour creeps: (11 + 59/60 + 59/3600) × 30 ≈ 359.99. Minute: (59 + 59/60) × 6 = 359.9.
        // Second: 59 × 6 = 354.
        val lastSecond = ClockHandAngles.of(23, 59, 59)
        assertEquals(359.99f, lastSecond.hour, 0.01f)
        assertEquals(359.9f, lastSecond.minute, 0.01f)
        assertEquals(354f, lastSecond.second, 0.01f)
        // 81,015,500 ms after UTC midnight is 22:30:15.500, so the epoch path must match the
        // explicit 500 ms call.
        assertEquals(ClockHandAngles.of(22, 30, 15, 500), ClockHandAngles.ofEpochMillis(81_015_500L, ZoneOffset.UTC))
    }

    @Test
    fun settingsParseFallsBackForMissingFieldsAndText() {
        // With only a label given, the label is trimmed, use24Hour falls back to true and the last
        // field to 0.
        assertEquals(ClockWidgetCache.Settings("Home", true, 0L), ClockWidgetCache.parse("""{"label": "  Home  "}"""))
        // Text that does not parse gives null instead of throwing.
        assertNull(ClockWidgetCache.parse("not json"))
    }
}
