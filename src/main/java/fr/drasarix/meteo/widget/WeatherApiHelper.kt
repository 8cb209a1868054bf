package fr.drasarix.meteo.widget

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Setting: the system property "meteo.server", read at each call, points the app at another server,
 * icons included (the local stand-in of the start and the tests); unset, today's addresses stand.
 */
internal val meteoServer: String? get() = System.getProperty("meteo.server")
private val BASE_URL: String get() = meteoServer ?: "https://meteo.example"
private const val TAG = "WeatherApiHelper"

/**
 * Client HTTP de l'API météo.
 */
object WeatherApiHelper {

    /** Appelle le endpoint et retourne le JSON brut, ou null si erreur réseau. */
    fun fetchWeatherRaw(slug: String): String? {
        return try {
            // The slug is put into the path without encoding, so it must already be URL-safe.
            val url = URL("$BASE_URL/api/ha/$slug")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            // disconnect runs on every path, a timeout or an HTTP error status included.
            try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.e(TAG, "fetchWeatherRaw($slug) failed", e)
            null
        }
    }

    /** Parse le JSON et retourne un WeatherData, ou null si le JSON est invalide. */
    fun parseWeatherData(raw: String): WeatherData? {
        return try {
            val j = JSONObject(raw)
            WeatherData(
                temp          = j.getIntOrNull("temp"),
                feelsLike     = j.getIntOrNull("feels_like"),
                description   = j.getStringOrNull("description"),
                todayMax      = j.getIntOrNull("today_max"),
                todayMin      = j.getIntOrNull("today_min"),
                todayRainProb = j.getIntOrNull("today_rain_prob"),
                windSpeed     = j.getIntOrNull("wind_speed"),
                windDir       = j.getStringOrNull("wind_dir"),
                humidity      = j.getIntOrNull("humidity"),
                updatedAt     = j.getStringOrNull("updated_at"),
                iconUrl       = j.getStringOrNull("icon_url"),
            )
        } catch (e: Exception) {
            Log.e(TAG, "parseWeatherData failed", e)
            null
        }
    }

    /** Raccourci : fetch + parse en un appel. */
    fun fetchWeather(slug: String): WeatherData? =
        fetchWeatherRaw(slug)?.let { parseWeatherData(it) }
    // ── API complète /api/meteo/<slug> ─────────────────────────────────────

    /** Données complètes pour l'appli : courant + daily + hourly. */
    fun fetchFullWeather(slug: String): FullWeatherData? {
        return try {
            val conn = URL("$BASE_URL/api/meteo/$slug").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            val json = JSONObject(try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() })

            // getJSONObject and getJSONArray throw when current, daily or hourly is missing. That
            // one gap makes the whole call return null, unlike the per-field helpers, which only
            // null a single value.
            val cur = json.getJSONObject("current")
            val current = CurrentData(
                temp        = cur.getIntOrNull("temp"),
                feelsLike   = cur.getIntOrNull("feels_like"),
                description = cur.getStringOrNull("description"),
                icon        = cur.getIntOrNull("icon"),
                windSpeed   = cur.getIntOrNull("wind_speed"),
                windDir     = cur.getStringOrNull("wind_dir"),
                humidity    = cur.getIntOrNull("humidity"),
                pressure    = cur.getIntOrNull("pressure"),
                sunrise     = cur.getStringOrNull("sunrise"),
                sunset      = cur.getStringOrNull("sunset"),
            )

            val dailyArr = json.getJSONArray("daily")
            val daily = (0 until dailyArr.length()).map { i ->
                val d = dailyArr.getJSONObject(i)
                // Missing label and day_ctx become "" rather than null, so these two fields are
                // never null in DailyData.
                DailyData(
                    label       = d.getStringOrNull("label") ?: "",
                    dayCtx      = d.getStringOrNull("day_ctx") ?: "",
                    icon        = d.getIntOrNull("icon"),
                    description = d.getStringOrNull("description"),
                    tempMax     = d.getIntOrNull("temp_max"),
                    tempMin     = d.getIntOrNull("temp_min"),
                    precipMm    = d.getStringOrNull("precip_mm"),
                    precipProb  = d.getIntOrNull("precip_prob"),
                    windSpeed   = d.getIntOrNull("wind_speed"),
                )
            }

            val hrArr = json.getJSONArray("hourly")
            val hourly = (0 until hrArr.length()).map { i ->
                val h = hrArr.getJSONObject(i)
                HourlyData(
                    hour       = h.getStringOrNull("hour") ?: "",
                    dayCtx     = h.getStringOrNull("day_ctx") ?: "",
                    icon       = h.getIntOrNull("icon"),
                    temp       = h.getIntOrNull("temp"),
                    precipProb = h.getIntOrNull("precip_prob"),
                    windSpeed  = h.getIntOrNull("wind_speed"),
                )
            }

            FullWeatherData(slug = slug, current = current, daily = daily, hourly = hourly)
        } catch (e: Exception) {
            Log.e(TAG, "fetchFullWeather($slug) failed", e)
            null
        }
    }
    // ── API compacte /api/meteo/<slug> pour les widgets ───────────────────────

    /** Appelle /api/meteo/<slug> et retourne le JSON brut, ou null si erreur réseau. */
    fun fetchWidgetWeatherRaw(slug: String): String? {
        return try {
            // This uses the same endpoint as fetchFullWeather; only the parsing differs.
            val conn = URL("$BASE_URL/api/meteo/$slug").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.e(TAG, "fetchWidgetWeatherRaw($slug) failed", e)
            null
        }
    }

    /**
     * Parse la réponse de /api/meteo/<slug> et extrait les valeurs des widgets.
     * Retourne null si le JSON est invalide.
     */
    fun parseWidgetWeatherData(raw: String, fetchedAt: Long = System.currentTimeMillis()): WidgetWeatherData? {
        return try {
            val j = JSONObject(raw)
            // A missing current object makes the whole parse fail. daily, hourly and
            // rain_next_hour are read with opt calls, so each one missing only nulls its own
            // fields.
            val cur = j.getJSONObject("current")

            val iconNum = cur.getIntOrNull("icon")
            val iconUrl = iconNum?.let { "$BASE_ICON_URL$it.svg" }

            // Pluie prochaine heure — total_mm + première tranche horaire
            val rainNextHourMm = j.optJSONObject("rain_next_hour")
                ?.optDouble("total_mm")
                ?.takeIf { !it.isNaN() }
            // The next-hour probability comes from the first hourly slot, while the amount comes
            // from rain_next_hour. Either can be null on its own when its part of the response is
            // missing.
            val rainNextHourProb = j.optJSONArray("hourly")
                ?.optJSONObject(0)
                ?.getIntOrNull("precip_prob")

            // Pluie jour — daily[0] : mm est du texte, on prend le dernier nombre trouvé
            val day0             = j.optJSONArray("daily")?.optJSONObject(0)
            // precip_mm arrives as text. A plain number parses directly; otherwise the last number
            // in the string is kept, so "2 à 5" gives 5.0. A non-breaking space is first turned
            // into a plain space so trim can act on it. Text with no digits gives null.
            val rainDayMm        = day0?.getStringOrNull("precip_mm")
                ?.replace("\u00a0", " ")?.trim()
                ?.let { raw ->
                    raw.toDoubleOrNull()
                        ?: Regex("""(\d+(?:\.\d+)?)""").findAll(raw).lastOrNull()?.value?.toDoubleOrNull()
                }
            val rainDayProb      = day0?.getIntOrNull("precip_prob")

            // The refresh time is when the device fetched the raw text, not a server field: now by
            // default, the cache's own time when cached text is reparsed.
            val updatedAt = java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.FRANCE
            ).format(java.util.Date(fetchedAt))

            WidgetWeatherData(
                temp               = cur.getIntOrNull("temp"),
                feelsLike          = cur.getIntOrNull("feels_like"),
                windSpeed          = cur.getIntOrNull("wind_speed"),
                iconUrl            = iconUrl,
                updatedAt          = updatedAt,
                rainNextHourMm     = rainNextHourMm,
                rainNextHourProb   = rainNextHourProb,
                rainDayMm          = rainDayMm,
                rainDayProb        = rainDayProb,
                sunrise            = cur.getStringOrNull("sunrise"),
                sunset             = cur.getStringOrNull("sunset"),
            )
        } catch (e: Exception) {
            Log.e(TAG, "parseWidgetWeatherData failed", e)
            null
        }
    }

    /** Raccourci : fetch + parse pour les widgets en un appel. */
    fun fetchWidgetWeather(slug: String): WidgetWeatherData? =
        fetchWidgetWeatherRaw(slug)?.let { parseWidgetWeatherData(it) }

    // ── API de recherche /api/search?q=<query> ─────────────────────────────

    /** Appelle /api/search?q=... et retourne une liste de communes. */
    fun searchCommunes(query: String): List<Commune> {
        return try {
            // The query is form-encoded, so a space becomes "+".
            val encoded = java.net.URLEncoder.encode(query, "UTF-8")
            val conn = URL("$BASE_URL/api/search?q=$encoded").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            val arr = JSONArray(try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() })
            (0 until arr.length()).map { i ->
                val j = arr.getJSONObject(i)
                // getString throws when label or slug is missing. One bad entry empties the whole
                // result.
                Commune(j.getString("label"), j.getString("slug"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "searchCommunes($query) failed", e)
            // A network failure and an empty match both give an empty list.
            emptyList()
        }
    }

    // ── Helpers — valeur absente, null ou vide → null ────

    private fun JSONObject.getIntOrNull(key: String): Int? =
        if (isNull(key)) null else optInt(key)

    /**
     * isNull is true both for a missing key and for JSON null, so both give null here, as does an
     * empty string. Without the length check an empty value would reach the UI as "".
     */
    private fun JSONObject.getStringOrNull(key: String): String? {
        if (isNull(key)) return null
        val v = optString(key)
        return if (v.length > 0) v else null
    }
}
