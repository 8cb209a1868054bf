/*
 * Shows one commune's forecast. onCreate shows a loading page at once, fetches the full weather on
 * the IO dispatcher, then replaces the page with either the forecast or an error. Every page goes
 * through showPage, which wraps a body in a stylesheet built from colour resources; forecastHtml
 * builds that body, passing each value through v and each icon code through icon. The data field
 * is shared by the load and the menu: the favourite item exists only while data is non-null, and
 * invalidateOptionsMenu rebuilds the menu after loading and after each toggle.
 */
package fr.drasarix.meteo.widget

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Forecast screen for the commune given in the "slug" extra: current conditions, hourly and daily
 * forecast in a WebView, and the favourite toggle in the action bar.
 */
class MeteoActivity : AppCompatActivity() {

    /**
     * The Main dispatcher lets the launched block write to the views directly, and only the fetch
     * moves to IO; SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var webView: WebView
    /**
     * Stays empty when the intent carries no slug, and the fetch is then skipped.
     */
    private var slug = ""
    /**
     * Stays null both before the fetch ends and after a failed fetch, so the menu cannot tell
     * those two cases apart.
     */
    private var data: FullWeatherData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meteo)
        webView = findViewById(R.id.webView)
        slug = intent.getStringExtra("slug") ?: ""
        title = slugToLabel(slug)

        // The WebView is not blank while the fetch runs; the result page replaces this one.
        showPage("<p>${getString(R.string.loading)}</p>")
        scope.launch {
            // An empty slug (a widget with no commune yet) has nothing to fetch.
            data = if (slug.isEmpty()) null
            else withContext(Dispatchers.IO) { WeatherApiHelper.fetchFullWeather(slug) }
            // The local copy lets the null check smart-cast, which Kotlin does not allow on a
            // mutable property.
            val loaded = data
            if (loaded == null) showPage("<p>${getString(R.string.error_loading)}</p>")
            else showPage(forecastHtml(loaded))
            // The menu was first built while data was still null, so it has to be rebuilt for the
            // favourite item to appear.
            invalidateOptionsMenu()
        }
    }

    // ── Favori ──────────────────────────────────────────────────────────────

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Without loaded data there is no item, so a commune whose fetch failed cannot be starred
        // from here.
        if (data != null) {
            menu.add(if (FavoritesManager.isFav(this, slug)) "★ Favori" else "☆ Favori")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // Returning true shows the menu even when it is empty.
        return true
    }

    /**
     * The menu holds at most one item, so any selection toggles the current slug's favourite.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        FavoritesManager.toggle(this, slug)
        // Rebuilding the menu switches the title between the filled and hollow star.
        invalidateOptionsMenu()
        return true
    }

    // ── Page ────────────────────────────────────────────────────────────────

    private fun showPage(body: String) {
        // Colours are resolved from resources on each call. Each row's border-top draws the line
        // between list entries.
        val css = "body{background:${color(R.color.bg)};color:${color(R.color.text)};font-family:sans-serif;margin:12px}" +
            ".card{background:${color(R.color.surface)};border:1px solid ${color(R.color.border)};border-radius:12px;padding:12px;margin-bottom:12px}" +
            ".row{display:flex;align-items:center;gap:8px;padding:6px 0;border-top:1px solid ${color(R.color.surface2)}}" +
            ".row>span{flex:1}.muted{color:${color(R.color.muted)}}.big{font-size:48px;color:${color(R.color.accent)}}" +
            "h2{color:${color(R.color.accent2)};font-size:16px}img{width:40px;height:40px}"
        // The charset meta tag makes the degree sign and accented labels decode as UTF-8.
        val html = "<html><head><meta charset=\"utf-8\"><style>$css</style></head><body>$body</body></html>"
        // With a null base URL there is nothing for relative paths to resolve against, so icon
        // sources are built from BASE_ICON_URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * Builds three cards in order: current conditions, then one row per hourly entry, then one row
     * per daily entry, each list kept in its own order. An empty list gives a card with only its
     * heading.
     */
    private fun forecastHtml(d: FullWeatherData): String {
        val c = d.current
        val current = "<div class=\"card\">${icon(c.icon)}<span class=\"big\">${v(c.temp, "°")}</span>" +
            "<p>${v(c.description)} — ressenti ${v(c.feelsLike, "°")}</p>" +
            "<p class=\"muted\">Vent ${v(c.windSpeed, " km/h")} ${v(c.windDir)} · Humidité ${v(c.humidity, "%")} · " +
            "Pression ${v(c.pressure, " hPa")}</p>" +
            "<p class=\"muted\">Lever ${v(c.sunrise)} · Coucher ${v(c.sunset)}</p></div>"
        // joinToString with an empty separator just concatenates the row divs.
        val hourly = d.hourly.joinToString("") { h ->
            "<div class=\"row\"><span>${v(h.hour)} <span class=\"muted\">${v(h.dayCtx)}</span></span>${icon(h.icon)}" +
                "<span>${v(h.temp, "°")}</span><span>${v(h.precipProb, "%")}</span><span>${v(h.windSpeed, " km/h")}</span></div>"
        }
        val daily = d.daily.joinToString("") { day ->
            "<div class=\"row\"><span>${v(day.label)} <span class=\"muted\">${v(day.dayCtx)}</span></span>${icon(day.icon)}" +
                "<span>${v(day.description)}</span><span>${v(day.tempMax, "°")} / ${v(day.tempMin, "°")}</span>" +
                "<span>${v(day.precipMm, " mm")} ${v(day.precipProb, "%")}</span><span>${v(day.windSpeed, " km/h")}</span></div>"
        }
        return "$current<div class=\"card\"><h2>Heure par heure</h2>$hourly</div>" +
            "<div class=\"card\"><h2>Jour par jour</h2>$daily</div>"
    }

    /** A missing value shows "--", as elsewhere in the app; text from the server is escaped. */
    private fun v(value: Any?, unit: String = ""): String =
        if (value == null || value == "") "--" else TextUtils.htmlEncode("$value$unit")

    /**
     * A null code gives no img tag at all. The code is an Int, so it goes into the URL unescaped;
     * for example, 3 gives BASE_ICON_URL followed by 3.svg.
     */
    private fun icon(code: Int?): String = code?.let { "<img src=\"$BASE_ICON_URL$it.svg\">" } ?: ""

    /**
     * getColor returns ARGB, and the mask drops the alpha byte so CSS gets #RRGGBB; for example,
     * 0xFF1E88E5 gives #1E88E5, and %06X keeps leading zeros, as in #0000FF.
     */
    private fun color(id: Int): String = String.format("#%06X", 0xFFFFFF and getColor(id))

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a fetch still in progress, so its block stops at the suspension point instead of
        // rendering into a destroyed activity.
        scope.cancel()
    }
}
