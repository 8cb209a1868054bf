/*
 * Holds current weather readings, each of them nullable so any single value may be missing.
 */
package fr.drasarix.meteo.widget

data class CurrentData(
    val temp: Int?,
    val feelsLike: Int?,
    val description: String?,
    val icon: Int?,
    val windSpeed: Int?,
    val windDir: String?,
    val humidity: Int?,
    val pressure: Int?,
    val sunrise: String?,
    val sunset: String?,
)
