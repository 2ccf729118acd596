package ai.garretro.widgets.clock

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Computes the rotation angles for the three hands of an analog clock at a given
 * [LocalTime]. Pure logic — no Android dependency.
 *
 * Angles use clockwise-from-up convention, in degrees, [0, 360).
 *
 *  - Hour hand makes 1 revolution per 12 hours, so it creeps continuously between hour
 *    ticks (e.g. at 10:30 the hour hand is halfway between 10 and 11).
 *  - Minute hand makes 1 revolution per hour.
 *  - Second hand makes 1 revolution per minute.
 */
object ClockHandAngles {

    data class Angles(val hour: Float, val minute: Float, val second: Float)

    fun of(hour: Int, minute: Int, second: Int, millis: Int = 0): Angles {
        require(hour in 0 until 24) { "hour out of range: $hour" }
        require(minute in 0 until 60) { "minute out of range: $minute" }
        require(second in 0 until 60) { "second out of range: $second" }
        require(millis in 0 until 1000) { "millis out of range: $millis" }

        /**
         * Each unit carries its finer fraction so hands sweep rather than jump: 10:30:00 gives min
         * 30.0, hr 10.5 and an hour angle of 315°.
         */
        val sec = second + millis / 1000.0
        val min = minute + sec / 60.0
        /**
         * hour % 12 folds 24-hour input onto the 12-hour dial. Each hour is 30°, and each minute
         * or second is 6°.
         */
        val hr = (hour % 12) + min / 60.0

        return Angles(
            hour = normalise(hr * 30.0),
            minute = normalise(min * 6.0),
            second = normalise(sec * 6.0),
        )
    }

    fun ofEpochMillis(millis: Long, zone: ZoneId = ZoneId.systemDefault()): Angles {
        val t = Instant.ofEpochMilli(millis).atZone(zone).toLocalTime()
        // Integer division truncates nanoseconds to whole milliseconds, which stays within the
        // 0..999 that of() requires.
        return of(t.hour, t.minute, t.second, t.nano / 1_000_000)
    }

    private fun normalise(degrees: Double): Float {
        // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted up into [0,
        // 360).
        val wrapped = degrees % 360.0
        return (if (wrapped < 0) wrapped + 360.0 else wrapped).toFloat()
    }
}
