/*
 * Holds one weather snapshot for a widget; every field is nullable, so any value may be absent.
 */
package fr.drasarix.meteo.widget

data class WidgetWeatherData(
    val temp: Int?,
    val feelsLike: Int?,
    val windSpeed: Int?,
    val iconUrl: String?,
    val updatedAt: String?,
    val rainNextHourMm: Double?,
    val rainNextHourProb: Int?,
    val rainDayMm: Double?,
    val rainDayProb: Int?,
    val sunrise: String?,
    val sunset: String?
)
