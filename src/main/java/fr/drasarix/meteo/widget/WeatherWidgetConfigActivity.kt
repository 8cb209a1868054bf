/*
 * Configures one home-screen weather widget instance, either from a commune picked in a debounced
 * search list or from the device's current position. The widget id comes from the launching
 * intent, and the result stays cancelled until a choice is written to WidgetPrefs,
 * WeatherUpdateWorker updates are scheduled and triggered, and RESULT_OK is returned with that id.
 * In geo mode, foreground location is requested first; on Android 10+ background location is then
 * asked for separately, and the activity finishes only once that request resolves. All coroutines
 * run on a main-thread scope that is cancelled in onDestroy.
 */
package fr.drasarix.meteo.widget

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherWidgetConfigActivity : AppCompatActivity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * The Main dispatcher lets launched blocks update views directly, and the SupervisorJob stops
     * one failed child from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the pending search so each new keystroke can cancel the previous one.
     */
    private var searchJob: Job? = null

    /**
     * Kept in the same order as the adapter's labels, so a clicked row position indexes the
     * matching commune.
     */
    private val communes = mutableListOf<Commune>()

    // Step 1: request foreground location (fine or coarse)
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val fine   = grants[Manifest.permission.ACCESS_FINE_LOCATION]   == true
        val coarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either grant is enough to enter geo mode.
        if (fine || coarse) {
            activateGeoMode()
        } else {
            Toast.makeText(this, "Permission de localisation refusée", Toast.LENGTH_SHORT).show()
        }
    }

    // Step 2: request background location in a separate dialog, then finish.
    private val backgroundLocationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // Denial only warns; RESULT_OK was already set in activateGeoMode, so the widget is
            // still added.
            Log.d("WidgetConfig", "Background location permission denied")
            Toast.makeText(this, "Sans localisation en arrière-plan, le widget sera mis à jour uniquement quand l'app est ouverte.", Toast.LENGTH_LONG).show()
        }
        Log.d("WidgetConfig", "finish() called (after backgroundLocation)")
        // Finishes whether or not background access was granted.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extras bundle or key falls back to the invalid id.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        Log.d("WidgetConfig", "onCreate appWidgetId=$appWidgetId")

        // Without a valid id there is no widget to configure.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.d("WidgetConfig", "RESULT_CANCELED — invalid appWidgetId, finish() called")
            finish(); return
        }

        // Default result is cancelled until a location is chosen.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.activity_config)

        val searchInput  = findViewById<EditText>(R.id.et_search)
        val listView     = findViewById<ListView>(R.id.lv_results)
        val progressBar  = findViewById<ProgressBar>(R.id.progress_bar)
        val tvNoResults  = findViewById<TextView>(R.id.tv_no_results)
        val btnLocation  = findViewById<Button>(R.id.btn_use_location)

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mutableListOf())
        listView.adapter = adapter

        // At startup, use the location right away if permitted, otherwise request permission
        val hasPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Checking coarse alone matches the callback, which accepts either grant. When the
        // permission is already held, geo mode starts at once and finishes the activity when it
        // resolves, so the search list is mainly reached after a denial.
        if (hasPermission) activateGeoMode()
        else locationPermission.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))

        // Repeats the startup check so a previously denied permission can be requested again.
        btnLocation.setOnClickListener {
            val hasPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) activateGeoMode()
            else locationPermission.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }

        // Debounce search requests by 350 ms
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.trim() ?: ""
                // After trimming, queries under two characters, such as "a" or " b ", cancel any
                // pending search and clear both the results and the empty-state text.
                if (query.length < 2) {
                    searchJob?.cancel()
                    progressBar.visibility = View.GONE
                    communes.clear()
                    adapter.clear()
                    tvNoResults.visibility = View.GONE
                    return
                }
                searchJob?.cancel()
                searchJob = scope.launch {
                    // The delay is a cancellation point. Typing "Pa" and then "Par" 200 ms later
                    // cancels the first job before it reaches the network call.
                    delay(350)
                    progressBar.visibility = View.VISIBLE
                    tvNoResults.visibility = View.GONE
                    val results = withContext(Dispatchers.IO) {
                        WeatherApiHelper.searchCommunes(query)
                    }
                    progressBar.visibility = View.GONE
                    // Both lists are replaced together to keep positions aligned for the click
                    // handler.
                    communes.clear()
                    communes.addAll(results)
                    adapter.clear()
                    adapter.addAll(results.map { it.label })
                    adapter.notifyDataSetChanged()
                    tvNoResults.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })

        // Select a commune from the list
        listView.setOnItemClickListener { _, _, position, _ ->
            val commune = communes[position]
            // Saving the slug with geo mode off pins the widget to this commune. The worker is
            // then scheduled for periodic runs and triggered once immediately.
            WidgetPrefs.saveSlug(this, appWidgetId, commune.slug)
            WidgetPrefs.setGeoMode(this, appWidgetId, false)
            WeatherUpdateWorker.schedulePeriodicUpdate(this)
            WeatherUpdateWorker.triggerNow(this)
            Log.d("WidgetConfig", "RESULT_OK for id=$appWidgetId slug=${commune.slug}")
            // The widget host only keeps the widget if RESULT_OK carries the same
            // EXTRA_APPWIDGET_ID.
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            Log.d("WidgetConfig", "finish() called")
            finish()
        }
    }

    /**
     * Called once foreground location is granted.
     * Gets the slug for the current position, enables geo mode,
     * then falls through to [requestBackgroundLocationOrFinish].
     */
    private fun activateGeoMode() {
        val btnLocation = findViewById<Button>(R.id.btn_use_location)
        // Disabled during the lookup so repeated taps do not start parallel lookups.
        btnLocation.isEnabled = false
        btnLocation.text = "Localisation en cours…"

        scope.launch {
            val slug = withContext(Dispatchers.IO) {
                GeoLocationHelper.getCurrentSlug(this@WeatherWidgetConfigActivity)
            }
            btnLocation.isEnabled = true
            btnLocation.text = "📍 Utiliser ma position"

            // Save the slug for the current position as an initial value.
            if (slug != null) WidgetPrefs.saveSlug(this@WeatherWidgetConfigActivity, appWidgetId, slug)

            // Geo mode and RESULT_OK are set even when slug is null, in which case no slug is
            // stored by this step.
            WidgetPrefs.setGeoMode(this@WeatherWidgetConfigActivity, appWidgetId, true)
            WeatherUpdateWorker.schedulePeriodicUpdate(this@WeatherWidgetConfigActivity)
            WeatherUpdateWorker.triggerNow(this@WeatherWidgetConfigActivity)

            Log.d("WidgetConfig", "RESULT_OK for id=$appWidgetId slug=$slug (geoMode=true)")
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            // The result is set before background access is requested, so a later denial does not
            // undo the configuration.
            requestBackgroundLocationOrFinish()
        }
    }

    /**
     * On Android 10+, requests ACCESS_BACKGROUND_LOCATION separately.
     * Finishes the activity once resolved (granted, denied, or already granted).
     */
    private fun requestBackgroundLocationOrFinish() {
        // From API 29 (Q), background location is a separate permission with its own request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasBg = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasBg) {
                // Returning here leaves finish() to the permission callback.
                backgroundLocationPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                return
            }
        }
        Log.d("WidgetConfig", "finish() called")
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending search or geo lookup. A lookup cut short never saves prefs or sets
        // RESULT_OK, so the result stays cancelled.
        scope.cancel()
    }
}
