/*
 * Groups one slug's current conditions with its daily and hourly forecast lists.
 */
package fr.drasarix.meteo.widget

data class FullWeatherData(
    val slug: String,
    val current: CurrentData,
    val daily: List<DailyData>,
    val hourly: List<HourlyData>,
)
