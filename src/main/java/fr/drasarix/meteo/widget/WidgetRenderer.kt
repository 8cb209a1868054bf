/*
 * Holds stateless helpers for drawing widget content. One renders text in a font resource into a
 * bitmap sized to fit its shadow. Others turn sunrise and sunset strings into the next solar event
 * with a countdown, format rain amounts and read the next system alarm within a day.
 */
package fr.drasarix.meteo.widget

import android.app.AlarmManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import java.util.Calendar

object WidgetRenderer {

    fun textToBitmap(
        context: Context,
        text: String,
        fontResId: Int,
        textSizePx: Float,
        textColor: Int,
        shadowColor: Int = Color.TRANSPARENT,
        shadowDx: Float = 0f,
        shadowDy: Float = 0f,
        shadowRadius: Float = 0f
    ): Bitmap? {
        // If the font fails to load, whether by exception or a null result, no bitmap is made and
        // callers get null.
        val typeface = try { ResourcesCompat.getFont(context, fontResId) } catch (_: Exception) { null } ?: return null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = textSizePx
            this.color = textColor
            if (shadowColor != Color.TRANSPARENT) {
                setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
            }
        }
        // Width adds the measured text, any positive shadow offset and the blur on both sides. For
        // example, 100px text with dx 2 and radius 3 gives 108. It is clamped to at least 1
        // because a bitmap cannot be zero-sized.
        val w = (paint.measureText(text) + shadowDx.coerceAtLeast(0f) + shadowRadius * 2).toInt().coerceAtLeast(1)
        val fm = paint.fontMetrics
        // Font metrics top is negative, so bottom minus top is the full line height, with room
        // then added for the shadow.
        val h = (fm.bottom - fm.top + shadowDy.coerceAtLeast(0f) + shadowRadius * 2).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Drawn one blur radius in from the left and top edges; baseline at -top puts the tallest
        // glyph there, so the blur fits on every side.
        Canvas(bitmap).drawText(text, shadowRadius, -fm.top + shadowRadius, paint)
        return bitmap
    }

    /**
     * The density factor converts dp to pixels, so 16dp at density 2.0 gives 32px.
     */
    fun dpToPx(context: Context, dp: Float) = dp * context.resources.displayMetrics.density
    // Returns (time, label, remaining) — handles three states:
    // 1. now < sunrise  → next event is sunrise
    // 2. sunrise ≤ now < sunset → next event is sunset
    // 3. now ≥ sunset   → next event is tomorrow's sunrise
    fun nextSolarEvent(sunrise: String?, sunset: String?): Triple<String, String, String> {
        if (sunrise == null && sunset == null) return Triple("--:--", "Lever", "--")

        val now = Calendar.getInstance()
        // Local minutes since midnight: 14:30 gives 870.
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val sunsetMin = parseMinutes(sunset)
        val sunriseMin = parseMinutes(sunrise)

        return when {
            sunriseMin != null && nowMin < sunriseMin ->
                Triple(formatTime(sunrise), "Lever", formatDiff(sunriseMin - nowMin))
            // This branch is also reached when sunrise is missing or unparsable.
            sunsetMin != null && nowMin < sunsetMin ->
                Triple(formatTime(sunset), "Coucher", formatDiff(sunsetMin - nowMin))
            else -> {
                // Past sunset — next sunrise = (24:00 - now) + sunrise_tomorrow
                val diffMin = if (sunriseMin != null) (1440 - nowMin) + sunriseMin else 0
                // For example, at 22:00 (1320) with sunrise 6:30 (390), the countdown is 120 + 390
                // = 510, shown as "8h30". If sunrise is null, this shows "--:--" with "0min".
                Triple(formatTime(sunrise), "Lever", formatDiff(diffMin))
            }
        }
    }

    private fun parseMinutes(time: String?): Int? {
        if (time == null) return null
        // Splitting on "h" or ":" accepts both "7h05" and "07:05" (425). "7h" splits to "7" and an
        // empty part, so its minutes default to 0.
        val parts = time.split("h", ":")
        if (parts.size < 2) return null
        val h = parts[0].trim().toIntOrNull() ?: return null
        val m = parts[1].trim().toIntOrNull() ?: 0
        return h * 60 + m
    }

    private fun formatTime(time: String?): String {
        if (time == null) return "--:--"
        val parts = time.split("h", ":")
        if (parts.size < 2) return time
        val h = parts[0].trim().toIntOrNull() ?: 0
        // Drops the hour's leading zero and pads the minutes, so "07h5" becomes "7:05". Input with
        // no separator is returned unchanged.
        val m = parts[1].trim().padStart(2, '0')
        return "$h:$m"
    }

    private fun formatDiff(diffMin: Int): String {
        val h = diffMin / 60
        val m = diffMin % 60
        // 125 gives "2h05"; 45 gives "45min".
        return if (h > 0) "${h}h${m.toString().padStart(2, '0')}" else "${m}min"
    }

    fun formatMm(value: Double?): String = when {
        value == null -> "--"
        value == 0.0 -> "0 mm"
        // Amounts below 1 keep one decimal (0.35 gives "0.4 mm") using the default locale's
        // separator. Larger amounts are truncated, so 2.9 gives "2 mm".
        value < 1.0 -> "%.1f mm".format(value)
        else -> "${value.toInt()} mm"
    }

    // Returns the next alarm as "HH:MM", or null if none is set within the next 24 hours.
    fun getNextAlarm(context: Context): String? {
        return try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val info = am.nextAlarmClock ?: return null
            // An alarm more than 24 hours away is treated as none.
            if (info.triggerTime - System.currentTimeMillis() > 24 * 60 * 60_000L) return null
            val cal = Calendar.getInstance().also { it.timeInMillis = info.triggerTime }
            String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        } catch (_: Exception) {
            null
        }
    }
}
