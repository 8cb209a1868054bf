/*
 * Checks MainActivity's screen without location: skipping the permission prompt, searching for
 * communes, and the favourites list with its weather. The tests run against the weather server
 * started by the rule and wait on the main looper with waitUntil. The last test holds back one
 * server answer with a latch to check how a recycled row handles a late reply.
 */
package fr.drasarix.meteo.widget

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val standIn = StandInServer()

    /**
     * Skips the permission prompt, so the test starts on the search and favourites view.
     */
    private fun searchAndFavourites(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnSkipLocation).performClick()
        return activity
    }

    @Test
    fun withoutPermissionAsksForItAndSkipShowsSearchAndFavourites() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no permission granted, the prompt shows first and the search stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llPermission).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llFallback).visibility)

        activity.findViewById<TextView>(R.id.btnSkipLocation).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llFallback).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llPermission).visibility)
        // No favourites have been saved yet, so the empty-list message shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyFavorites).visibility)
    }

    @Test
    fun searchListsTheMatchesAndAPickOpensTheirForecast() {
        val activity = searchAndFavourites()
        val search = activity.findViewById<EditText>(R.id.etSearch)
        val results = activity.findViewById<ListView>(R.id.lvSearchResults)

        search.setText("SAINT")
        waitUntil { results.visibility == View.VISIBLE }
        // The rows keep the order of the server's answer, and each label carries its postal code.
        assertEquals(listOf("Saint-Malo (35400)", "Saint-Étienne (42000)"),
            (0 until results.count).map { results.adapter.getItem(it) })

        // Position 1 is the second match. The slug that opens has no accent, and the search field
        // is cleared afterwards.
        results.performItemClick(null, 1, 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MeteoActivity::class.java.name, started.component?.className)
        assertEquals("saint-etienne-42000", started.getStringExtra("slug"))
        assertEquals("", search.text.toString())
    }

    @Test
    fun aOneLetterQueryAsksNothing() {
        val activity = searchAndFavourites()
        activity.findViewById<EditText>(R.id.etSearch).setText("s")
        // A one-letter query never shows the progress bar.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressSearch).visibility)
        // A second of main-looper time lets any delayed search run, and the list must still stay
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val results = activity.findViewById<ListView>(R.id.lvSearchResults)
        assertEquals(View.GONE, results.visibility)
        assertEquals(0, results.count)
    }

    @Test
    fun favouritesShowTheirWeatherAndOpenTheirForecast() {
        val app = RuntimeEnvironment.getApplication()
        FavoritesManager.add(app, "lyon-69001")
        // The test expects this slug to get no temperature, so its row shows "--".
        FavoritesManager.add(app, "nulle-part-00000")
        val activity = searchAndFavourites()
        val list = activity.findViewById<RecyclerView>(R.id.rvFavorites)
        fun row(slug: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvFavSlug).text == slug }
        fun temp(slug: String) = row(slug).findViewById<TextView>(R.id.tvFavTemp).text.toString()

        // The ellipsis is each row's text while its fetch runs; the icon check waits for Lyon's
        // image as well.
        waitUntil { list.childCount == 2 && temp("lyon-69001") != "…" && temp("nulle-part-00000") != "…" &&
            row("lyon-69001").findViewById<ImageView>(R.id.ivFavIcon).drawable != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmptyFavorites).visibility)
        assertEquals("lyon", row("lyon-69001").findViewById<TextView>(R.id.tvFavName).text)
        assertEquals("4°", temp("lyon-69001"))
        assertEquals("--", temp("nulle-part-00000"))

        row("lyon-69001").performClick()
        assertEquals("lyon-69001", shadowOf(activity).nextStartedActivity.getStringExtra("slug"))
    }

    @Test
    fun aRowGivenAnotherCommuneWhileItsFetchRunsKeepsTheNewCommunesWeather() {
        val app = RuntimeEnvironment.getApplication()
        val gate = CountDownLatch(1)
        // A more specific path than the server's own contexts, so only Lyon's request is handled
        // here, and only after the latch opens.
        standIn.server.createContext("/api/ha/lyon-69001") { exchange ->
            gate.await()
            val bytes = """{"temp":4}""".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        FavoritesManager.add(app, "lyon-69001")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.btnSkipLocation).performClick()
        val list = controller.get().findViewById<RecyclerView>(R.id.rvFavorites)
        fun temp() = list.getChildAt(0).findViewById<TextView>(R.id.tvFavTemp).text.toString()
        // The single row is bound to Lyon while Lyon's request is still held back.
        waitUntil { list.childCount == 1 }

        FavoritesManager.remove(app, "lyon-69001")
        FavoritesManager.add(app, "saint-malo-35400")
        // Pausing and resuming reloads the favourites, so the same row is rebound to Saint-Malo.
        controller.pause().resume()
        waitUntil { temp() != "…" }
        // Lyon's answer is released only after Saint-Malo's temperature is already showing.
        gate.countDown()
        // Lyon's late answer gets a second to reach the row.
        val end = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > end }
        assertEquals("saint-malo-35400", list.getChildAt(0).findViewById<TextView>(R.id.tvFavSlug).text)
        // The row keeps Saint-Malo's 14° instead of Lyon's late 4°.
        assertEquals("14°", temp())
    }
}
