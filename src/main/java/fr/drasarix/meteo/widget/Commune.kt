/*
 * Holds a display label together with its slug identifier.
 */
package fr.drasarix.meteo.widget

data class Commune(
    val label: String,
    val slug: String,
)
