/*
 * Holds one day's forecast, where label and dayCtx are required and every other value may be null.
 */
package fr.drasarix.meteo.widget

data class DailyData(
    val label: String,
    val dayCtx: String,
    val icon: Int?,
    val description: String?,
    val tempMax: Int?,
    val tempMin: Int?,
    val precipMm: String?,
    val precipProb: Int?,
    val windSpeed: Int?,
)
