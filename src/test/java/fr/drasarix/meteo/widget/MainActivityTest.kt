package fr.drasarix.meteo.widget

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun withoutPermissionAsksForItAndSkipShowsSearchAndFavourites() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llPermission).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llFallback).visibility)

        activity.findViewById<TextView>(R.id.btnSkipLocation).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llFallback).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llPermission).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyFavorites).visibility)
    }
}
