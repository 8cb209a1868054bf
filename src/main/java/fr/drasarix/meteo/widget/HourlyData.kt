/*
 * One hourly forecast row; the icon and every numeric reading may be null.
 */
package fr.drasarix.meteo.widget

data class HourlyData(
    val hour: String,
    val dayCtx: String,
    val icon: Int?,
    val temp: Int?,
    val precipProb: Int?,
    val windSpeed: Int?,
)
