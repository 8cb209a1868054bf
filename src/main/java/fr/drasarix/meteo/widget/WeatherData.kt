/*
 * Holds the values parsed from /api/ha/<slug>; a field is null when its key is missing or null,
 * and a text field also when it is empty.
 */
package fr.drasarix.meteo.widget

data class WeatherData(
    val temp: Int?,
    val feelsLike: Int?,
    val description: String?,
    val todayMax: Int?,
    val todayMin: Int?,
    val todayRainProb: Int?,
    val windSpeed: Int?,
    val windDir: String?,
    val humidity: Int?,
    val updatedAt: String?,
    val iconUrl: String?,
)
