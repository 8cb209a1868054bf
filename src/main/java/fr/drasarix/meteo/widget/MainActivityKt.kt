@file:JvmName("MainActivityKt")

package fr.drasarix.meteo.widget

/** Strips the trailing "-dept" segment from a "ville-dept" slug; slugs without "-" are returned as is. */
fun slugToLabel(slug: String): String {
    val parts = slug.split("-")
    // "saint-malo-35" gives "saint-malo"; "paris" stays "paris".
    return if (parts.size >= 2) parts.dropLast(1).joinToString("-") else slug
}
