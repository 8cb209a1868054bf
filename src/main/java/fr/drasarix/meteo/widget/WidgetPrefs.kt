/*
 * Keeps per-widget settings and a cached raw JSON payload in one private SharedPreferences file,
 * with each key suffixed by the appWidgetId so several widgets never share entries. The slug and
 * geo-mode flag describe what a widget shows. The cache pairs the JSON with the time it was saved.
 * deleteWidget clears all four entries for one id. Writes use apply(), so they show in memory at
 * once and reach disk later.
 */
package fr.drasarix.meteo.widget

import android.content.Context
import android.content.SharedPreferences

private const val PREFS_NAME = "fr.drasarix.meteo.widget.prefs"

object WidgetPrefs {

    fun saveSlug(context: Context, appWidgetId: Int, slug: String) {
        prefs(context).edit().putString("slug_$appWidgetId", slug).apply()
    }

    fun getSlug(context: Context, appWidgetId: Int): String? =
        prefs(context).getString("slug_$appWidgetId", null)

    fun setGeoMode(context: Context, appWidgetId: Int, enabled: Boolean) {
        prefs(context).edit().putBoolean("geo_$appWidgetId", enabled).apply()
    }

    fun isGeoMode(context: Context, appWidgetId: Int): Boolean =
        prefs(context).getBoolean("geo_$appWidgetId", false)

    /**
     * Removes every key this object writes for the id, including both cache entries.
     */
    fun deleteWidget(context: Context, appWidgetId: Int) {
        prefs(context).edit()
            .remove("slug_$appWidgetId")
            .remove("geo_$appWidgetId")
            .remove("cache_$appWidgetId")
            .remove("cache_ts_$appWidgetId")
            .apply()
    }

    /**
     * JSON and timestamp go in one edit so they are applied together and the timestamp always
     * matches the stored payload.
     */
    fun saveCache(context: Context, appWidgetId: Int, rawJson: String) {
        prefs(context).edit()
            .putString("cache_$appWidgetId", rawJson)
            .putLong("cache_ts_$appWidgetId", System.currentTimeMillis())
            .apply()
    }

    fun getCacheJson(context: Context, appWidgetId: Int): String? =
        prefs(context).getString("cache_$appWidgetId", null)

    /**
     * Returns 0L when nothing was cached, so now minus this value gives a very large age.
     */
    fun getCacheTime(context: Context, appWidgetId: Int): Long =
        prefs(context).getLong("cache_ts_$appWidgetId", 0L)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
