/*
 * Checks the forecast screen through the HTML last loaded into its WebView and a menu rebuilt on
 * demand. It covers a loaded forecast, the favourite toggle seen from both the forecast and
 * MainActivity's list, and the error page shown for an empty slug.
 */
package fr.drasarix.meteo.widget

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class MeteoActivityTest {

    @get:Rule
    val standIn = StandInServer()
    private val app = RuntimeEnvironment.getApplication()

    private fun open(slug: String): MeteoActivity = Robolectric.buildActivity(
        MeteoActivity::class.java, Intent(app, MeteoActivity::class.java).putExtra("slug", slug)
    ).setup().get()

    /**
     * Reads only the last page loaded, so it shows the loading page until the fetch ends.
     */
    private fun page(activity: MeteoActivity): String =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    /** The action bar's favourite item, as the activity builds it now. */
    private fun favouriteItem(activity: MeteoActivity) = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }.getItem(0)

    @Test
    fun showsTheForecastAndTogglesTheFavourite() {
        val activity = open("saint-malo-35400")
        // 14° is Saint-Malo's temperature on the test server, and it appears only once the fetch
        // has ended.
        waitUntil { page(activity).contains("14°") }
        assertTrue(page(activity).contains("Demain"))

        assertEquals("☆ Favori", favouriteItem(activity).title)
        activity.onOptionsItemSelected(favouriteItem(activity))
        assertTrue(FavoritesManager.isFav(app, "saint-malo-35400"))
        assertEquals("★ Favori", favouriteItem(activity).title)

        // The favourite toggled on the forecast screen shows up in MainActivity's list as well.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.btnSkipLocation).performClick()
        val favourites = main.findViewById<RecyclerView>(R.id.rvFavorites)
        waitUntil { favourites.childCount == 1 }
        assertEquals("saint-malo-35400", favourites.getChildAt(0).findViewById<TextView>(R.id.tvFavSlug).text)

        activity.onOptionsItemSelected(favouriteItem(activity))
        assertFalse(FavoritesManager.isFav(app, "saint-malo-35400"))
    }

    @Test
    fun anEmptySlugShowsTheError() {
        val activity = open("")
        // An empty slug skips the fetch, so the error page is expected without any request.
        waitUntil { page(activity).contains(app.getString(R.string.error_loading)) }
    }
}
