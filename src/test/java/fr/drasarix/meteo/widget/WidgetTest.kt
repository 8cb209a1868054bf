/*
 * Exercises the weather widget under Robolectric, from configuring a widget through rendering its
 * view to deleting it. Each test binds a widget id and stores its commune through WidgetPrefs. It
 * then either sends the broadcasts the system would send or runs WeatherUpdateWorker directly, and
 * checks the prefs, the shadow AppWidgetManager's views and the unique periodic work. The standIn
 * rule provides the server the app queries, and setUp starts WorkManager before every test so
 * scheduling and periodicWork can reach it.
 */
package fr.drasarix.meteo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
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

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager by lazy { AppWidgetManager.getInstance(app) }
    private val provider by lazy { ComponentName(app, WeatherWidgetM3::class.java) }
    /**
     * The server behind this rule answers the app's requests; one test stops it midway to simulate
     * an outage.
     */
    @get:Rule
    val standIn = StandInServer()

    @Before
    fun setUp() {
        startWorkManager()
    }

    /** What the system sends the widget's receiver ([AppWidgetManager.EXTRA_APPWIDGET_ID] on deletion). */
    private fun broadcast(action: String, vararg ids: Int) {
        // Both extras are set because deletion reads the single id; with no ids, as for DISABLED,
        // it falls back to 0.
        app.sendBroadcast(Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.firstOrNull() ?: 0))
        // Draining the main looper runs the receiver before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts and image descriptions that a widget's view shows. */
    private fun texts(view: View?): List<String> = listOfNotNull(view?.contentDescription?.toString()) + when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The unique name has to match the one the worker schedules under; get() blocks until
     * WorkManager answers.
     */
    private fun periodicWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("meteo_widget_periodic").get()

    @Test
    fun configuringAWidgetSavesTheCommuneAndStartsTheWork() {
        val id = bindWidget(11)
        val activity = Robolectric.buildActivity(
            WeatherWidgetConfigActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get()
        val results = activity.findViewById<ListView>(R.id.lv_results)
        activity.findViewById<EditText>(R.id.et_search).setText("lyon")
        // Search results arrive asynchronously, so the test waits until "lyon" yields exactly one
        // row.
        waitUntil { results.count == 1 }
        results.performItemClick(null, 0, 0)
        waitUntil { activity.isFinishing }

        assertEquals("lyon-69001", WidgetPrefs.getSlug(app, id))
        assertFalse(WidgetPrefs.isGeoMode(app, id))
        // single() fails unless exactly one periodic request exists; not finished means enqueued
        // or running.
        assertFalse(periodicWork().single().state.isFinished)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theConfigurationWithoutAWidgetIdFinishesWithNoResult() {
        // No widget id extra is given, so the activity must finish at once without setting a
        // result intent.
        val activity = Robolectric.buildActivity(WeatherWidgetConfigActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).resultIntent)
    }

    @Test
    fun anUpdateRendersTheWeatherIntoTheWidget() {
        val id = bindWidget(12)
        WidgetPrefs.saveSlug(app, id, "saint-malo-35400")
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        WeatherUpdateWorker.triggerNow(app)

        // Rendering happens off the test thread, so the current temperature appearing marks the
        // update as done.
        waitUntil { texts(shadowOf(manager).getViewFor(id)).contains("14°") }
        val shown = texts(shadowOf(manager).getViewFor(id))
        for (text in listOf("SAINT MALO", "12°", "32 km/h", "0.4 mm", "70%", "5 mm", "80%", "RESTANT", "Mise à jour")) {
            assertTrue("$text in $shown", text in shown)
        }
        // UPDATED_AT holds only a clock time such as "09:05".
        assertTrue(widgetState(id)[WidgetKeys.UPDATED_AT]!!.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun withTheServerDownTheCacheShowsWithAWarningAndWithoutCacheItRetries() {
        val cached = bindWidget(13)
        WidgetPrefs.saveSlug(app, cached, "lyon-69001")
        // This first run, with the server up, fills the widget's cache.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        standIn.server.stop(0)

        // With the server down the worker still succeeds, showing the cached "4°" and marking the
        // time with a warning sign.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        assertEquals("4°", widgetState(cached)[WidgetKeys.TEMP])
        assertTrue(widgetState(cached)[WidgetKeys.UPDATED_AT]!!.endsWith("⚠"))

        // Deleting clears the cache too, so the re-saved slug has nothing to fall back on and the
        // worker asks to retry with a placeholder temperature.
        WidgetPrefs.deleteWidget(app, cached)
        WidgetPrefs.saveSlug(app, cached, "lyon-69001")
        assertEquals(ListenableWorker.Result.retry(), worker().doWork())
        assertEquals("--°", widgetState(cached)[WidgetKeys.TEMP])
    }

    /**
     * doWork is called straight from the test, outside WorkManager's queue.
     */
    private fun worker() = TestWorkerBuilder<WeatherUpdateWorker>(app, Executors.newSingleThreadExecutor()).build()

    @Test
    fun deletingWidgetsClearsTheirSettingsAndTheLastStopsTheWork() {
        val id = bindWidget(14)
        WidgetPrefs.saveSlug(app, id, "lyon-69001")
        WeatherUpdateWorker.schedulePeriodicUpdate(app)

        // The DELETED broadcast clears this widget's slug; only DISABLED, sent when the last
        // widget goes, cancels the periodic work.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, id)
        assertNull(WidgetPrefs.getSlug(app, id))
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().single().state)
    }
}
