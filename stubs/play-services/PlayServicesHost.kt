// Stand-in for the Google Play services host that a phone runs and this machine lacks. The real
// play-services-location stays in the build; these Robolectric shadows, named in
// robolectric.properties, take the host's place:
// - LocationServices.getFusedLocationProviderClient(context) gives a client whose lastLocation and
//   getCurrentLocation answer from the device's own position, Android's LocationManager (network
//   provider), which a run or a test sets through Robolectric;
// - the Geocoder answers from the addresses that a run gives the host, the nearest to the position first.
package fr.drasarix.meteo.stubs

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.CancellationSignal
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val device = context.getSystemService(LocationManager::class.java)
            val provider = LocationManager.NETWORK_PROVIDER
            // Arguments are ignored here, unlike Play services: getCurrentLocation's priority and
            // cancellation token have no effect.
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
            ) { _, method, _ ->
                when (method.name) {
                    "getLastLocation" -> Tasks.forResult(device.getLastKnownLocation(provider))
                    // A fix no older than the device allows, else the next one, or null when none comes.
                    "getCurrentLocation" -> TaskCompletionSource<android.location.Location?>().also { fix ->
                        device.getCurrentLocation(provider, CancellationSignal(), { it.run() }) { fix.trySetResult(it) }
                    }.task
                    else -> throw UnsupportedOperationException("Play services stand-in: ${method.name}")
                }
            } as FusedLocationProviderClient
        }
    }
}

@Implements(Geocoder::class)
class ShadowHostGeocoder {
    companion object {
        /** What the host's geocoding service knows: addresses with their latitude and longitude. */
        @JvmStatic
        var addresses: List<Address> = emptyList()

        @JvmStatic
        @Resetter
        fun reset() {
            addresses = emptyList()
        }
    }

    /**
     * Unlike Geocoder, latitudes outside -90..90 do not throw.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        addresses.sortedBy { Math.hypot(it.latitude - latitude, it.longitude - longitude) }.take(maxResults)
}
