@file:JvmName("GeoLocationHelperKt")

package fr.drasarix.meteo.widget

/**
 * Shared log tag; being internal and top-level, any file in the module may use it.
 */
internal const val TAG = "GeoLocationHelper"
