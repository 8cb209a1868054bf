/*
 * Runs as a WorkManager job that refreshes every placed Glance M3 weather widget. For each widget
 * it resolves a city slug, fetches weather with a fall-back to that widget's cached payload, and
 * writes formatted strings, file paths and a precomputed solar target into the widget's Glance
 * state. The icon and a rotated "màj" label are rendered to PNG files in filesDir, named by widget
 * id, and only their paths go into state. Once every state is written, all instances are redrawn.
 * The companion schedules a periodic job, queues a replacing one-shot run and cancels the periodic
 * job.
 */
package fr.drasarix.meteo.widget

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class WeatherUpdateWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        /**
         * Two separate unique names, so triggerNow never replaces the periodic chain and cancel
         * leaves a queued one-shot run alone.
         */
        private const val WORK_ONCE = "meteo_widget_once"
        private const val WORK_PERIODIC = "meteo_widget_periodic"

        fun schedulePeriodicUpdate(context: Context) {
            // WorkManager enforces a 15-minute minimum for periodic work, so the effective
            // interval is at least that.
            val request = PeriodicWorkRequestBuilder<WeatherUpdateWorker>(10, TimeUnit.MINUTES)
                .build()
            // UPDATE keeps the existing schedule and only swaps in this request's spec, so calling
            // this repeatedly does not restart the timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        fun triggerNow(context: Context) {
            // Used when doWork returns retry: linear backoff waits 30 s, then 60 s, then 90 s, and
            // so on.
            val request = OneTimeWorkRequestBuilder<WeatherUpdateWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any pending or running one-shot run first, so quick repeated
            // triggers collapse into one run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_ONCE,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_PERIODIC)
        }
    }

    /**
     * Runs on WorkManager's background executor, which is why blocking network calls and
     * runBlocking are acceptable here.
     */
    override fun doWork(): Result {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        var anyDataFetched = false
        // Read once and shared by every widget in this run.
        val nextAlarm = WidgetRenderer.getNextAlarm(context)

        val widgetM3Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(context, WeatherWidgetM3::class.java)
        )

        // Mise à jour des widgets Glance M3
        if (widgetM3Ids.isNotEmpty()) {
            // Bridges to the suspending Glance APIs, because Worker.doWork is synchronous.
            runBlocking {
                val glanceAppWidgetManager = GlanceAppWidgetManager(context)
                widgetM3Ids.forEach { appWidgetId ->
                    val slug = resolveSlug(appWidgetId) ?: return@forEach
                    val (data, stale) = fetchWidgetWithCache(slug, appWidgetId)
                    // One widget with data, whether fresh or from cache, is enough for the run to
                    // succeed.
                    if (data != null) anyDataFetched = true

                    //Stockage pour le widget Glance M3
                    val iconBitmap = data?.iconUrl?.let { SvgLoader.toBitmap(it, 200) }
                    // Deleting the file when there is no icon makes the exists() check below drop
                    // ICON_FILE_PATH, so an old icon is not shown.
                    val iconFile = File(context.filesDir, "m3_widget_icon_$appWidgetId.png")
                    if (iconBitmap != null) {
                        iconFile.outputStream().use { out ->
                            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }
                    } else {
                        if(iconFile.exists()) iconFile.delete()
                    }
                    
                    // Failures are logged per widget and the loop moves on to the next widget.
                    try {
                        val glanceId = glanceAppWidgetManager.getGlanceIdBy(appWidgetId)
                        updateAppWidgetState(context, glanceId) { prefs ->
                            prefs[WidgetKeys.SLUG] = slug
                            // Strips a trailing "-digits" suffix, then spaces the words:
                            // "saint-etienne-42" becomes "SAINT ETIENNE".
                            prefs[WidgetKeys.CITY] = slug.replace(Regex("-\\d+$"), "").replace("-", " ").uppercase()
                            // Keeps HH:MM after the "T", so "…T14:35:00" gives "14:35", or
                            // "14:35⚠" when the data came from cache. With no "T", the first five
                            // characters of the whole string are used.
                            val uVal = (data?.updatedAt?.substringAfter("T")?.take(5) ?: "--").let { t ->
                                if (stale) "$t⚠" else t
                            }
                            prefs[WidgetKeys.UPDATED_AT] = uVal

                            // Texte "màj" dessiné dans une bitmap
                            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                color = Color.parseColor("#66FFFFFF")
                                // Sizes are in dp through dpToPx, so the bitmap scales with screen
                                // density.
                                textSize = WidgetRenderer.dpToPx(context, 5.5f)
                            }
                            val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                color = Color.parseColor("#A888FF")
                                textSize = WidgetRenderer.dpToPx(context, 8f)
                            }
                            
                            val uLabel = "màj "
                            
                            val labelWidth = labelPaint.measureText(uLabel)
                            val valWidth = valuePaint.measureText(uVal)
                            // Width is the two text widths plus 2 px. Height is the taller font
                            // line box (bottom minus top) plus 2 px.
                            val updWidth = (labelWidth + valWidth).toInt() + 2
                            val updHeight = maxOf(labelPaint.fontMetrics.bottom - labelPaint.fontMetrics.top, valuePaint.fontMetrics.bottom - valuePaint.fontMetrics.top).toInt() + 2
                            
                            // Guards createBitmap, which throws on a zero dimension. When skipped,
                            // the previously stored image path stays in state.
                            if (updWidth > 0 && updHeight > 0) {
                                val bmp = Bitmap.createBitmap(updWidth, updHeight, Bitmap.Config.ARGB_8888)
                                val cv = Canvas(bmp)
                                // The y position -top is positive, so the top of each text line
                                // sits at y=0. The label and value are therefore top-aligned, not
                                // baseline-aligned.
                                cv.drawText(uLabel, 0f, -labelPaint.fontMetrics.top, labelPaint)
                                cv.drawText(uVal, labelWidth, -valuePaint.fontMetrics.top, valuePaint)

                                val matrix = Matrix().apply {
                                    postRotate(-90f) // Rotation anti-horaire
                                }
                                // The -90° turn swaps the dimensions, so the text reads
                                // bottom-to-top. Filtering smooths the resampled pixels.
                                val rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)

                                val file = File(context.filesDir, "m3_widget_updatedtext_$appWidgetId.png")
                                file.outputStream().use { out ->
                                    rotatedBmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                                }
                                // Stored under its own key, which is not among the WidgetKeys used
                                // above.
                                prefs[stringPreferencesKey("updated_img")] = file.absolutePath
                            }
                            // A missing value shows a placeholder such as "--°", never an empty
                            // field.
                            prefs[WidgetKeys.TEMP] = data?.temp?.let { "$it°" } ?: "--°"
                            prefs[WidgetKeys.FEELS_LIKE] = data?.feelsLike?.let { "$it°" } ?: "--°"
                            prefs[WidgetKeys.WIND] = data?.windSpeed?.let { "$it km/h" } ?: "--"
                            prefs[WidgetKeys.RAIN_H_MM] = WidgetRenderer.formatMm(data?.rainNextHourMm)
                            prefs[WidgetKeys.RAIN_H_PCT] = data?.rainNextHourProb?.let { "$it%" } ?: "--%"
                            prefs[WidgetKeys.RAIN_D_MM] = WidgetRenderer.formatMm(data?.rainDayMm)
                            prefs[WidgetKeys.RAIN_D_PCT] = data?.rainDayProb?.let { "$it%" } ?: "--%"

                            // Pré-calcul du soleil pour Glance
                            val (time, label, remaining) = WidgetRenderer.nextSolarEvent(data?.sunrise, data?.sunset)
                            prefs[WidgetKeys.SOLAR_TIME] = time
                            prefs[WidgetKeys.SOLAR_LABEL] = label.uppercase()
                            prefs[WidgetKeys.SOLAR_REMAINING] = remaining
                            
                            val calNow = Calendar.getInstance()
                            // Relies on nextSolarEvent returning exactly "Coucher" for a sunset
                            // event; the uppercase copy is only the stored label.
                            val timeStrRaw = if (label == "Coucher") data?.sunset ?: "" else data?.sunrise ?: ""
                            // Splitting on "h" or ":" lets "07h42" and "07:42" both give
                            // ["07","42"]. A non-numeric part makes toInt throw, which lands in
                            // the catch below.
                            val parts = timeStrRaw.split("h", ":")
                            if (parts.size >= 2) {
                                val target = Calendar.getInstance().apply {
                                    set(Calendar.HOUR_OF_DAY, parts[0].trim().toInt())
                                    set(Calendar.MINUTE, parts[1].trim().toInt())
                                    set(Calendar.SECOND, 0)
                                    // A time already passed today rolls to tomorrow: a 06:50
                                    // sunrise seen at 20:00 targets tomorrow at 06:50.
                                    if (before(calNow)) add(Calendar.DAY_OF_YEAR, 1)
                                }
                                // With fewer than two parts, the previous target value is left in
                                // state.
                                prefs[WidgetKeys.SOLAR_TARGET_MILLIS] = target.timeInMillis
                            }

                            if (nextAlarm != null) prefs[WidgetKeys.NEXT_ALARM] = nextAlarm
                            else prefs.remove(WidgetKeys.NEXT_ALARM)

                            // Depends on the write or delete above having run for this widget in
                            // this pass.
                            if (iconFile.exists()) prefs[WidgetKeys.ICON_FILE_PATH] = iconFile.absolutePath
                            else prefs.remove(WidgetKeys.ICON_FILE_PATH)
                        }
                    } catch (e: Exception) {
                        Log.e("WeatherUpdateWorker", "Erreur lors de la mise a jour State Glance", e)
                    }
                }
                // Redraws every instance only after all states are written. Inside runBlocking,
                // doWork waits for it to finish.
                GlanceWeatherWidgetM3().updateAll(context)
            }
        }



        // Retry happens only when widgets exist and none got data, either from the network or from
        // a parsable cache.
        if (widgetM3Ids.isNotEmpty() && !anyDataFetched) {
            Log.w("WeatherUpdateWorker", "No data fetched, retrying")
            return Result.retry()
        }

        return Result.success()
    }

    /**
     * In geo mode with location permission, a found location slug is saved and returned.
     * Otherwise, or when no location is found, this falls back to the last saved slug, which may
     * be null.
     */
    private fun resolveSlug(widgetId: Int): String? {
        if (WidgetPrefs.isGeoMode(context, widgetId)) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            if (hasPermission) {
                val geoSlug = GeoLocationHelper.getCurrentSlug(context)
                if (geoSlug != null) {
                    WidgetPrefs.saveSlug(context, widgetId, geoSlug)
                    return geoSlug
                }
            }
        }
        return WidgetPrefs.getSlug(context, widgetId)
    }

    // Renvoie les données et true si elles proviennent du cache
    private fun fetchWidgetWithCache(slug: String, widgetId: Int): Pair<WidgetWeatherData?, Boolean> {
        // A fetch that parses overwrites this widget's cache, so later network failures fall back
        // to the latest good payload.
        val raw = WeatherApiHelper.fetchWidgetWeatherRaw(slug)
        return if (raw != null) {
            val data = WeatherApiHelper.parseWidgetWeatherData(raw)
            // Only a payload that parses is cached, so a malformed body never replaces good cache.
            // That case returns null data with stale false, without reading the cache.
            if (data != null) WidgetPrefs.saveCache(context, widgetId, raw)
            Pair(data, false)
        } else {
            // A network failure marks the result stale even when no cache exists. The cache time
            // is passed so parsing can take it into account.
            val cached = WidgetPrefs.getCacheJson(context, widgetId)
            Pair(
                if (cached != null) WeatherApiHelper.parseWidgetWeatherData(cached, WidgetPrefs.getCacheTime(context, widgetId)) else null,
                true
            )
        }
    }

    /**
     * Same pattern for the full WeatherData, but parsing ignores cache time. It writes the same
     * per-widget cache slot, so either kind of payload overwrites the other.
     */
    private fun fetchWithCache(slug: String, widgetId: Int): Pair<WeatherData?, Boolean> {
        val raw = WeatherApiHelper.fetchWeatherRaw(slug)
        return if (raw != null) {
            val data = WeatherApiHelper.parseWeatherData(raw)
            if (data != null) WidgetPrefs.saveCache(context, widgetId, raw)
            Pair(data, false)
        } else {
            val cached = WidgetPrefs.getCacheJson(context, widgetId)
            Pair(
                if (cached != null) WeatherApiHelper.parseWeatherData(cached) else null,
                true
            )
        }
    }
}
