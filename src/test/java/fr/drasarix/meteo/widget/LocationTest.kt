/*
 * Checks the location flows under Robolectric: MainActivity finding the user's commune, the
 * fallback search when that fails, the permission dialogs, the widget configuration screen, the
 * worker in geo mode, and the rules for stale fixes and unknown city names. Each test turns on the
 * network provider, drives the device position with placeDevice, and gets addresses from
 * ShadowHostGeocoder. Lookups that block are run on their own threads while waitUntil keeps
 * stepping the main looper. Started intents are read through openedSlug, which consumes them.
 */
package fr.drasarix.meteo.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.Button
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import fr.drasarix.meteo.stubs.ShadowHostGeocoder
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starts the weather server before each test and stops it afterwards.
     */
    @get:Rule
    val standIn = StandInServer()

    /**
     * Only the provider is switched on here; no position is placed, so each test decides when the
     * device gets one.
     */
    @Before
    fun setUp() {
        // The device's location setting is on.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The widget configuration and worker tests read WorkManager, which needs this test setup
        // before first use.
        startWorkManager()
        // The tests expect 45.76, 4.83 to give Lyon's slug and 48.65, -2.01 to give Saint-Malo's.
        ShadowHostGeocoder.addresses = listOf(
            address("Saint-Malo", "35400", 48.65, -2.01), address("Lyon", "69001", 45.76, 4.83)
        )
    }

    /** The slug of the forecast that the activity opened, passing over the system's permission dialog. */
    private fun openedSlug(activity: Activity): String? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.component?.className == MeteoActivity::class.java.name }?.getStringExtra("slug")

    /**
     * Keeps the first non-null slug, because each nextStartedActivity call removes the intent it
     * returns, so a second read would find nothing.
     */
    private fun awaitOpenedSlug(activity: Activity): String? {
        var slug: String? = null
        waitUntil { openedSlug(activity).also { slug = it } != null }
        return slug
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Runs [lookup] on a background thread, as its callers do, while the main looper goes on. */
    private fun <T> inBackground(lookup: () -> T): T {
        // The lookup blocks only its own thread, while waitUntil keeps running the main looper
        // that it may need.
        val result = Executors.newSingleThreadExecutor().submit(lookup)
        // Twenty seconds, twice waitUntil's default, leaves room for lookups that wait on a
        // position.
        waitUntil(20_000) { result.isDone }
        // An exception thrown in the lookup comes back here wrapped in an ExecutionException.
        return result.get()
    }

    @Test
    fun mainActivityWithPermissionLocatesTheUserAndOpensTheirCommune() {
        grantLocation()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The loading view shows while the device has no position yet.
        assertTrue(shown(activity, R.id.llLoading))

        // The pending lookup finishes only once this position arrives.
        placeDevice(45.76, 4.83)
        assertEquals("lyon-69001", awaitOpenedSlug(activity))
        // After it opens the forecast, the activity keeps the fallback screen behind it.
        assertTrue(shown(activity, R.id.llFallback))
    }

    @Test
    fun mainActivityWithoutPositionOrAddressShowsTheSearch() {
        grantLocation()
        val noPosition = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No position ever arrives, so the fallback has to appear on its own within twenty
        // seconds.
        waitUntil(20_000) { shown(noPosition, R.id.llFallback) }
        assertNull(openedSlug(noPosition))

        // Now there is a position but the geocoder returns no address, which must also end on the
        // search.
        ShadowHostGeocoder.addresses = emptyList()
        placeDevice(45.76, 4.83)
        val noAddress = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { shown(noAddress, R.id.llFallback) }
        assertNull(openedSlug(noAddress))
    }

    @Test
    fun mainActivityAsksForPermissionAndLocatesOnlyOnceGranted() {
        placeDevice(48.65, -2.01)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnAllowLocation).performClick()
        // Refusing leaves the user on the search, with no forecast opened.
        answerPermissions(activity, granted = false)
        assertTrue(shown(activity, R.id.llFallback))
        assertNull(openedSlug(activity))

        // The second button asks for the permission again, and this time it is granted.
        activity.findViewById<Button>(R.id.btnMyLocation).performClick()
        answerPermissions(activity, granted = true)
        assertEquals("saint-malo-35400", awaitOpenedSlug(activity))

        // No permission answer is given this time, so the permission already held must be enough.
        activity.findViewById<Button>(R.id.btnMyLocation).performClick()
        assertEquals("saint-malo-35400", awaitOpenedSlug(activity))
    }

    @Test
    fun theWidgetConfigurationUsesTheLocationOnlyWithPermission() {
        val activity = Robolectric.buildActivity(
            WeatherWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)
        ).setup().get()
        // The screen asks for location as it opens. A refusal shows a toast and keeps the
        // configuration open.
        answerPermissions(activity, granted = false)
        assertEquals("Permission de localisation refusée", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        grantLocation()
        val button = activity.findViewById<Button>(R.id.btn_use_location)
        button.performClick()
        // While the lookup runs, the button is disabled and shows the in-progress label.
        assertFalse(button.isEnabled)
        assertEquals("Localisation en cours…", button.text)

        placeDevice(48.65, -2.01)
        // The button is enabled again once the lookup ends, and by then the slug and geo mode are
        // saved.
        waitUntil { button.isEnabled }
        assertEquals("saint-malo-35400", WidgetPrefs.getSlug(app, 21))
        assertTrue(WidgetPrefs.isGeoMode(app, 21))
        // The periodic refresh is enqueued under that unique name and has not finished.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("meteo_widget_periodic").get().single().state.isFinished)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(21, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // After foreground location, only background location is requested, and its refusal still
        // finishes the screen with the result already set.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, granted = false)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theWorkerInGeoModeFollowsTheDeviceAndKeepsTheSlugWithoutPosition() {
        grantLocation()
        val id = bindWidget(31)
        WidgetPrefs.saveSlug(app, id, "lyon-69001")
        WidgetPrefs.setGeoMode(app, id, true)
        // Each call builds a fresh worker and runs doWork synchronously on the calling thread.
        val worker = { TestWorkerBuilder<WeatherUpdateWorker>(app, Executors.newSingleThreadExecutor()).build().doWork() }

        // With no position yet, the worker keeps the saved slug and still fills in the widget's
        // city.
        inBackground(worker)
        assertEquals("lyon-69001", WidgetPrefs.getSlug(app, id))
        assertEquals("LYON", widgetState(id)[WidgetKeys.CITY])

        placeDevice(48.65, -2.01)
        // Once a position exists, the worker replaces the saved slug with the device's commune.
        inBackground(worker)
        assertEquals("saint-malo-35400", WidgetPrefs.getSlug(app, id))
        assertEquals("SAINT MALO", widgetState(id)[WidgetKeys.CITY])
    }

    @Test
    fun aLastPositionOlderThanAnHourGivesWayToAFreshOne() {
        grantLocation()
        // This fix is two hours old, and the test expects the helper to ask for a new one.
        placeDevice(45.76, 4.83, ageMs = 2 * 60 * 60_000L)
        val device = shadowOf(app.getSystemService(LocationManager::class.java))
        val lookup = Executors.newSingleThreadExecutor().submit<String?> { GeoLocationHelper.getCurrentSlug(app) }
        // Waits until the helper has requested a fresh network fix, then supplies it. The result
        // must come from this new position, not the stale one.
        waitUntil { device.getLocationRequests(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        placeDevice(48.65, -2.01)
        waitUntil { lookup.isDone }
        assertEquals("saint-malo-35400", lookup.get())
    }

    @Test
    fun aCityTheServerDoesNotKnowFallsBackToItsPostalCode() {
        grantLocation()
        // The locality is spelled St-Malo, yet the slug must still come out as saint-malo-35400,
        // matched through postal code 35400.
        ShadowHostGeocoder.addresses = listOf(address("St-Malo", "35400", 48.65, -2.01))
        placeDevice(48.65, -2.01)
        assertEquals("saint-malo-35400", inBackground { GeoLocationHelper.getCurrentSlug(app) })
    }
}
