/*
 * Downloads SVG weather icons over HTTP and renders them for display. toBitmap blocks its caller,
 * stretches the SVG to the requested pixel size and returns a bitmap, or null on any exception.
 * load tags the ImageView, fetches on the IO dispatcher and sets the result on the main thread
 * only if the tag still matches. Both share the base URL and 10-second timeouts.
 */
package fr.drasarix.meteo.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.PictureDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recomputed on every read, so a later change to meteoServer affects later URLs.
 */
internal val BASE_ICON_URL: String
    get() = meteoServer?.let { "$it/icons/" } ?: "https://www.lameteoagricole.net/assets/images/Weather/numbers/"

object SvgLoader {
    /**
     * Performs network I/O on the calling thread; heightPx defaults to widthPx, giving a square
     * bitmap.
     */
    fun toBitmap(url: String, widthPx: Int, heightPx: Int = widthPx): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // Disconnecting in finally releases the connection even when parsing throws.
        val svg = try { conn.inputStream.use { SVG.getFromInputStream(it) } } finally { conn.disconnect() }
        // STRETCH fills the whole rectangle, so a 100x50 request distorts a square icon.
        svg.documentPreserveAspectRatio = PreserveAspectRatio.STRETCH
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap), RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()))
        bitmap
    } catch (e: Exception) {
        Log.e("SvgLoader", "toBitmap failed: $url", e)
        null
    }

    fun load(iconCode: Int?, imageView: ImageView) {
        // The view keeps the code it was last asked for, so a late result for an earlier one is dropped.
        imageView.tag = iconCode
        // A null code still resets the tag, so an earlier pending result is dropped.
        iconCode ?: return
        // For example, code 12 becomes "<base>12.svg".
        val url = "$BASE_ICON_URL$iconCode.svg"

        // Each call starts an unowned coroutine, so it is never cancelled; the tag check below
        // keeps a late result off a reused view.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                val svg = try { conn.inputStream.use { SVG.getFromInputStream(it) } } finally { conn.disconnect() }
                val drawable = PictureDrawable(svg.renderToPicture())
                withContext(Dispatchers.Main) {
                    if (imageView.tag != iconCode) return@withContext
                    // PictureDrawable is drawn with software rendering
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    imageView.setImageDrawable(drawable)
                }
            } catch (e: Exception) {
                // Failures are only logged; the view keeps its current image.
                Log.e("SvgLoader", "Failed to load icon $iconCode", e)
            }
        }
    }
}
