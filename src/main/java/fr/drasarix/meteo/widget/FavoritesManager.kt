/*
 * Stores favourite slugs as one string set in private SharedPreferences; add, remove and toggle
 * all go through edit, which copies the stored set, changes the copy and saves it.
 */
package fr.drasarix.meteo.widget

import android.content.Context

object FavoritesManager {
    private const val PREFS_NAME = "meteo_favs"
    private const val KEY_SLUGS = "slugs"

    fun getAll(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_SLUGS, emptySet()) ?: emptySet()

    fun add(context: Context, slug: String) {
        edit(context) { it.add(slug) }
    }

    fun remove(context: Context, slug: String) {
        edit(context) { it.remove(slug) }
    }

    fun isFav(context: Context, slug: String): Boolean = getAll(context).contains(slug)

    fun toggle(context: Context, slug: String) {
        if (isFav(context, slug)) remove(context, slug) else add(context, slug)
    }

    private fun edit(context: Context, action: (MutableSet<String>) -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set is copied because the set that getStringSet returns must not be modified in
        // place.
        val current = prefs.getStringSet(KEY_SLUGS, emptySet())?.toMutableSet() ?: mutableSetOf()
        action(current)
        // apply writes to disk in the background, but later reads in this process see the new set
        // at once.
        prefs.edit().putStringSet(KEY_SLUGS, current).apply()
    }
}
