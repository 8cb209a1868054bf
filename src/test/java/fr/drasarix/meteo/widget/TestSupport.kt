package fr.drasarix.meteo.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.datastore.preferences.core.Preferences
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import fr.drasarix.meteo.stubs.MeteoServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, its clock included, until [done] holds while background work goes on. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // A wall-clock deadline, since idleFor moves the looper's clock, not real time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Each round lets delayed main-thread tasks fire. The sleep leaves time to background
        // threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Runs the weather server stand-in around each test; the app is pointed at it. */
class StandInServer : ExternalResource() {
    lateinit var server: HttpServer

    override fun before() {
        server = MeteoServer.start()
    }

    override fun after() {
        server.stop(0)
    }
}

/** A server on this machine that answers every request with [body]; the app is pointed at it. */
fun serve(body: String): HttpServer {
    // Port 0 takes a free port, on loopback only.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    // The app reads its server address from the "meteo.server" property.
    System.setProperty("meteo.server", "http://${server.address.address.hostAddress}:${server.address.port}")
    return server
}

/** The host's part: WorkManager's test driver in place of its start-up provider, workers on a background thread. */
fun startWorkManager() {
    // A single background thread, so workers never run on the main looper.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
    )
}

/** Binds a widget to WeatherWidgetM3, as a launcher does when the user adds one. */
fun bindWidget(id: Int): Int {
    shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, AppWidgetProviderInfo().also {
        it.provider = ComponentName(app, WeatherWidgetM3::class.java)
        it.minWidth = 360
        it.minHeight = 110
    })
    return id
}

fun widgetState(id: Int): Preferences = runBlocking {
    // The Glance state the widget was last drawn with.
    getAppWidgetState(app, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(app).getGlanceIdBy(id))
}

fun grantLocation() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
)

/** Answers the activity's last permission request the way the system's dialog does. */
fun answerPermissions(activity: Activity, granted: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    // The grant is made before dispatching, so permission checks in the callback already see it.
    if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer
    )
    // Lets the callback's main-thread work finish before returning.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Gives the device a network position, [ageMs] old. */
fun placeDevice(latitude: Double, longitude: Double, ageMs: Long = 0) {
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.NETWORK_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            // Both clocks are moved back: ageMs = 7_200_000 (2 h) takes 7.2e12 ns off
            // elapsedRealtimeNanos.
            it.time = System.currentTimeMillis() - ageMs
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000
        })
}

fun address(city: String, postalCode: String, latitude: Double, longitude: Double) = Address(Locale.FRANCE).also {
    it.locality = city
    it.postalCode = postalCode
    it.latitude = latitude
    it.longitude = longitude
}
