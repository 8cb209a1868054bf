/*
 * Launches MainActivity the way the launcher does, with native graphics turned on so the view tree
 * really draws. It then lays out the window at a fixed size, saves it as a PNG, and prints every
 * visible text in tree order. The test asserts nothing; it only produces output.
 */
package fr.drasarix.meteo.widget

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.drasarix.meteo.stubs.MeteoServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): launches MainActivity as the launcher does, against the weather server
 * stand-in, draws its screen to target/start.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = MeteoServer.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Runs the posted main-thread work before the screen is measured.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // Exact measure specs give the decor view a fixed 1080 by 1920 size, matching the bitmap
        // it is drawn into.
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        screen.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target directory must already exist in the working directory, or outputStream
        // throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        printTexts(screen)
        println("Screen drawn to target/start.png")
        server.stop(0)
    }

    private fun printTexts(view: View) {
        // Depth-first, so texts print in the order of the view tree; hidden and empty views are
        // skipped.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
