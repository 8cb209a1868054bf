/*
 * Holds the DataStore preference keys for one widget's displayed state: location, temperatures,
 * wind, rain amounts and chances, the next solar event, the update time, the next alarm and an
 * icon file path. Every key holds a string except SOLAR_TARGET_MILLIS.
 */
package fr.drasarix.meteo.widget

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object WidgetKeys {
    val SLUG = stringPreferencesKey("slug")
    val CITY = stringPreferencesKey("city")
    val TEMP = stringPreferencesKey("temp")
    val FEELS_LIKE = stringPreferencesKey("feels_like")
    val WIND = stringPreferencesKey("wind")
    val RAIN_H_MM = stringPreferencesKey("rain_h_mm")
    val RAIN_H_PCT = stringPreferencesKey("rain_h_pct")
    val RAIN_D_MM = stringPreferencesKey("rain_d_mm")
    val RAIN_D_PCT = stringPreferencesKey("rain_d_pct")
    val SOLAR_TIME = stringPreferencesKey("solar_time")
    val SOLAR_LABEL = stringPreferencesKey("solar_label")
    val SOLAR_REMAINING = stringPreferencesKey("solar_remaining")
    /**
     * This is the only long-typed key, so reads and writes with it must use a Long rather than a
     * formatted string.
     */
    val SOLAR_TARGET_MILLIS = longPreferencesKey("solar_target_millis")
    val UPDATED_AT = stringPreferencesKey("updated_at")
    val NEXT_ALARM = stringPreferencesKey("next_alarm")
    val ICON_FILE_PATH = stringPreferencesKey("icon_file_path")
}
