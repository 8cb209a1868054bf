package fr.drasarix.meteo.widget

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Log tag of this file; WeatherApiHelper.kt keeps its own. */
private const val TAG = "GeoLocationHelper"

/**
 * Resolves the device's current location to a commune slug.
 *
 * Flow: FusedLocationProvider (lastLocation, else current location) → Geocoder.getFromLocation → city name
 *       → WeatherApiHelper.searchCommunes(cityName) → slug matching the postal code,
 *       falling back to a search by postal code.
 */
object GeoLocationHelper {

    /**
     * Returns the best-matching commune slug for the device's current location, or null.
     * **Must be called from a background thread.**
     */
    fun getCurrentSlug(context: Context): String? {
        return try {
            val locationClient = LocationServices.getFusedLocationProviderClient(context)

            // Tasks.await blocks the calling thread, which is why this must not run on the main
            // thread; a timeout throws and ends in the catch returning null.
            var location: Location? = Tasks.await(locationClient.lastLocation, 5, TimeUnit.SECONDS)
            // If lastLocation is stale (> 1 hour), discard it.
            if (location != null && System.currentTimeMillis() - location.time > 60 * 60_000L) {
                Log.d(TAG, "lastLocation stale (${(System.currentTimeMillis() - location.time) / 60_000}min), requesting fresh")
                location = null
            }
            if (location == null) {
                Log.d(TAG, "lastLocation null or stale, requesting current location")
                // The token is never cancelled; the 15 second await bound is what limits the wait.
                val cts = CancellationTokenSource()
                location = Tasks.await(
                    locationClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.token),
                    15, TimeUnit.SECONDS,
                )
            }
            if (location == null) {
                Log.w(TAG, "getCurrentSlug: location still null after getCurrentLocation")
                return null
            }

            // The synchronous getFromLocation overload is deprecated but fits this blocking
            // background call; it may return null or an empty list.
            @Suppress("DEPRECATION")
            val addresses = Geocoder(context, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)

            val address = addresses?.firstOrNull() ?: return null

            // Falls back through progressively coarser address fields; without any name there is
            // nothing to search.
            val city   = address.locality ?: address.subLocality ?: address.featureName ?: return null
            val postal = address.postalCode
            Log.d(TAG, "Geocoder city=$city postalCode=$postal")

            val communes = WeatherApiHelper.searchCommunes(city)
            Log.d(TAG, "searchCommunes($city) → ${communes.map { it.slug }}")

            // Prefer the commune whose slug carries the postal code.
            var match = if (postal != null) {
                // Substring match, so postal "75001" also matches a slug containing "750010".
                communes.firstOrNull { it.slug.contains(postal) }
            } else {
                communes.firstOrNull()
            }

            // Covers a Geocoder name that differs from the API label by searching the postal code
            // and then checking the label against the city.
            if (match == null && postal != null) {
                val byPostal = WeatherApiHelper.searchCommunes(postal)
                Log.d(TAG, "fallback searchCommunes($postal) → ${byPostal.map { it.slug }}")
                match = byPostal.firstOrNull { it.label.contains(city, ignoreCase = true) }
                    ?: byPostal.firstOrNull()
            }

            Log.d(TAG, "slug resolved → ${match?.slug}")
            match?.slug

        } catch (e: Exception) {
            Log.e(TAG, "getCurrentSlug failed", e)
            null
        }
    }
}
