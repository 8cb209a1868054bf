/*
 * Routes the launch screen between three exclusive sections: a loading view, a location-permission
 * prompt and a fallback that offers commune search and favorites. If coarse location is granted at
 * start, it resolves the current slug through GeoLocationHelper on the IO dispatcher; otherwise it
 * shows the prompt. Search results, favorites and a located slug all end in openMeteo, which
 * starts MeteoActivity with the slug. Every coroutine runs in one main-thread scope that onDestroy
 * cancels, so late results never touch destroyed views.
 */
package fr.drasarix.meteo.widget

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Strips the trailing "-dept" segment from a "ville-dept" slug; slugs without "-" are returned as is. */
fun slugToLabel(slug: String): String {
    // Example: "saint-malo-35" splits into ["saint", "malo", "35"], and dropping the last part and
    // rejoining gives "saint-malo"; "paris" has one part and comes back unchanged.
    val parts = slug.split("-")
    return if (parts.size >= 2) parts.dropLast(1).joinToString("-") else slug
}

class MainActivity : AppCompatActivity() {

    /**
     * Main dispatcher lets code after withContext update views directly; SupervisorJob keeps one
     * failing child, such as a search, from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Layouts racine
    private lateinit var llLoading:    View
    private lateinit var llPermission: View
    private lateinit var llFallback:   View

    // Contenu fallback
    private lateinit var btnMyLocation:     Button
    private lateinit var etSearch:          EditText
    private lateinit var progressSearch:    ProgressBar
    private lateinit var lvSearchResults:   ListView
    private lateinit var rvFavorites:       RecyclerView
    private lateinit var tvEmptyFavorites:  TextView

    private lateinit var searchAdapter:    ArrayAdapter<String>
    private lateinit var favoritesAdapter: FavoritesAdapter
    /**
     * Holds the Commune objects in the same order as the labels in searchAdapter, so a list
     * position maps straight back to its slug.
     */
    private val searchResults = mutableListOf<Commune>()
    /**
     * The pending debounced search; each keystroke cancels it before starting a new one.
     */
    private var searchJob: Job? = null

    /**
     * Registered in a property initializer, which runs before the activity is started, as the
     * result API requires. Either grant is enough; a permission missing from the map compares as
     * not true and leads to the fallback.
     */
    private val locationPermission: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            showLoading()
            findCurrentLocation()
        } else {
            showFallback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        llLoading    = findViewById(R.id.llLoading)
        llPermission = findViewById(R.id.llPermission)
        llFallback   = findViewById(R.id.llFallback)

        // ── Boutons de l'écran de permission ───────────────────────────────
        findViewById<Button>(R.id.btnAllowLocation).setOnClickListener {
            locationPermission.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
        findViewById<TextView>(R.id.btnSkipLocation).setOnClickListener {
            showFallback()
        }

        // ── Vues du fallback ────────────────────────────────────────────────
        btnMyLocation    = findViewById(R.id.btnMyLocation)
        etSearch         = findViewById(R.id.etSearch)
        progressSearch   = findViewById(R.id.progressSearch)
        lvSearchResults  = findViewById(R.id.lvSearchResults)
        rvFavorites      = findViewById(R.id.rvFavorites)
        tvEmptyFavorites = findViewById(R.id.tvEmptyFavorites)

        // ── Adaptateur de résultats de recherche ────────────────────────────
        searchAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        lvSearchResults.adapter = searchAdapter

        // ── Adaptateur de favoris ───────────────────────────────────────────
        favoritesAdapter = FavoritesAdapter(scope) { slug -> openMeteo(slug) }
        rvFavorites.layoutManager = LinearLayoutManager(this)
        rvFavorites.adapter = favoritesAdapter

        // ── Bouton "Ma position" ────────────────────────────────────────────
        btnMyLocation.setOnClickListener {
            if (hasLocationPermission()) {
                findCurrentLocation()
            } else {
                locationPermission.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            }
        }

        // ── Recherche avec debounce ─────────────────────────────────────────
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty query, which the length check treats as a
                // request to clear the results.
                onSearchQueryChanged(s?.toString()?.trim() ?: "")
            }
        })

        lvSearchResults.setOnItemClickListener { _, _, position, _ ->
            val commune = searchResults.getOrNull(position) ?: return@setOnItemClickListener
            // Clearing the text fires afterTextChanged with an empty query, which cancels any
            // pending search.
            etSearch.setText("")
            lvSearchResults.visibility = View.GONE
            searchAdapter.clear()
            openMeteo(commune.slug)
        }

        // ── Démarrage ───────────────────────────────────────────────────────
        if (hasLocationPermission()) {
            showLoading()
            findCurrentLocation()
        } else {
            showPermissionNeeded()
        }
    }

    override fun onResume() {
        super.onResume()
        // Si le fallback est affiché, rafraîchir la liste des favoris
        if (llFallback.visibility == View.VISIBLE) refreshFavorites()
    }

    /**
     * Checks only coarse location, while the permission callback accepts fine or coarse.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Both outcomes show the fallback first, so leaving MeteoActivity lands on search and
     * favorites. btnMyLocation calls this without showLoading, so the fallback stays visible while
     * it searches.
     */
    private fun findCurrentLocation() {
        scope.launch {
            val slug = withContext(Dispatchers.IO) {
                GeoLocationHelper.getCurrentSlug(this@MainActivity)
            }
            if (slug != null) {
                showFallback()
                openMeteo(slug)
            } else {
                showFallback()
            }
        }
    }

    // ── Visibilité des sections ─────────────────────────────────────────────

    private fun showLoading() {
        llLoading.visibility    = View.VISIBLE
        llPermission.visibility = View.GONE
        llFallback.visibility   = View.GONE
    }

    private fun showPermissionNeeded() {
        llLoading.visibility    = View.GONE
        llPermission.visibility = View.VISIBLE
        llFallback.visibility   = View.GONE
    }

    private fun showFallback() {
        llLoading.visibility    = View.GONE
        llPermission.visibility = View.GONE
        llFallback.visibility   = View.VISIBLE
        // Reloads favorites each time the fallback is shown, so the list matches the store.
        refreshFavorites()
    }

    // ── Recherche ───────────────────────────────────────────────────────────

    private fun onSearchQueryChanged(query: String) {
        // Cancelling first means an older query can never overwrite newer results. Queries shorter
        // than 2 characters hide the spinner and the list, and empty both result lists.
        searchJob?.cancel()
        if (query.length < 2) {
            progressSearch.visibility  = View.GONE
            lvSearchResults.visibility = View.GONE
            searchAdapter.clear()
            searchResults.clear()
            return
        }
        progressSearch.visibility = View.VISIBLE
        searchJob = scope.launch {
            // The 350 ms debounce: typing "Ly" then "Lyo" within that window cancels the first job
            // during delay, so only "Lyo" is searched.
            delay(350)
            val results = withContext(Dispatchers.IO) {
                WeatherApiHelper.searchCommunes(query)
            }
            progressSearch.visibility = View.GONE
            // Both lists are rebuilt together to keep their indices aligned for the item click
            // handler.
            searchResults.clear()
            searchResults.addAll(results)
            searchAdapter.clear()
            searchAdapter.addAll(results.map { it.label })
            lvSearchResults.visibility =
                if (results.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    // ── Favoris ─────────────────────────────────────────────────────────────

    private fun refreshFavorites() {
        val slugs = FavoritesManager.getAll(this).toList()
        favoritesAdapter.updateSlugs(slugs)
        // An empty favorites store shows the empty-state text in place of the list.
        tvEmptyFavorites.visibility = if (slugs.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openMeteo(slug: String) {
        // The slug travels under the "slug" extra key.
        startActivity(Intent(this, MeteoActivity::class.java).putExtra("slug", slug))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending location and search coroutines so they cannot touch views after
        // destruction.
        scope.cancel()
    }
}
