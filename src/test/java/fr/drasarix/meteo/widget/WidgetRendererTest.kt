/*
 * Checks WidgetRenderer's time and rain formatting. The solar-event test moves the default time
 * zone so the local clock reads about 12:30, and an After hook puts the saved zone back. The alarm
 * test sets real alarm clocks through AlarmManager to cover the one-day window.
 */
package fr.drasarix.meteo.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetRendererTest {

    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() {
        TimeZone.setDefault(zone)
    }

    /** Puts the local time at about half past noon, whatever the hour of the run. */
    private fun middayNow() {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Gives the offset in minutes from UTC to a local 12:30, kept between -720 and 719. For
        // example, at 20:10 UTC: 750 - 1210 + 720 = 260, floorMod gives 260, and minus 720 gives
        // -460, so the zone becomes GMT-07:40.
        val offset = Math.floorMod(12 * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) + 720, 1440) - 720
        val sign = if (offset < 0) "-" else "+"
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", sign, Math.abs(offset) / 60, Math.abs(offset) % 60)))
    }

    @Test
    fun nextSolarEventFollowsTheDay() {
        middayNow()
        // A sunrise at 14h00 is still ahead of 12:30, so it comes next, written back as 14:00.
        assertEquals(listOf("14:00", "Lever"), WidgetRenderer.nextSolarEvent("14h00", "21:00").toList().take(2))
        // Sunrise is past, so sunset comes next, and 18h5 is padded to 18:05.
        assertEquals(listOf("18:05", "Coucher"), WidgetRenderer.nextSolarEvent("7h30", "18h5").toList().take(2))
        // Both events are past, so the next one is tomorrow's sunrise, shown without a leading
        // zero.
        val (time, label, remaining) = WidgetRenderer.nextSolarEvent("07:30", "11:00")
        assertEquals(listOf("7:30", "Lever"), listOf(time, label))
        // From about 12:30 to 7:30 the next day: nineteen hours, give or take the minute of the run.
        assertTrue(remaining, remaining.startsWith("18h5") || remaining.startsWith("19h0"))
    }

    @Test
    fun formatMmKeepsADecimalBelowOneMillimetre() {
        assertEquals("0 mm", WidgetRenderer.formatMm(0.0))
        // Below one millimetre one decimal is kept; from one millimetre up the value is cut to a
        // whole number, so 2.9 gives 2.
        assertEquals("0.4 mm", WidgetRenderer.formatMm(0.4))
        assertEquals("2 mm", WidgetRenderer.formatMm(2.9))
        assertEquals("--", WidgetRenderer.formatMm(null))
    }

    @Test
    fun theNextAlarmShowsOnlyWithinADay() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = app.getSystemService(AlarmManager::class.java)
        val show = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // An alarm two hours ahead falls within the day, so its local hour and minute show.
        val soon = System.currentTimeMillis() + 2 * 60 * 60_000L
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(soon, show), show)
        val at = Calendar.getInstance().apply { timeInMillis = soon }
        assertEquals(String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)),
            WidgetRenderer.getNextAlarm(app))

        alarms.cancel(show)
        // An alarm thirty hours ahead is beyond a day, so nothing shows.
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 30 * 60 * 60_000L, show), show)
        assertNull(WidgetRenderer.getNextAlarm(app))
    }
}
