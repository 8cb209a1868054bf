/*
 * Checks WeatherApiHelper's parsing, fetching and search. The rain and missing-current cases parse
 * JSON text directly, while fetchFullWeather and searchCommunes are pointed at serve(), which
 * answers every request with a fixed body.
 */
package fr.drasarix.meteo.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherApiHelperTest {

    private fun dayRain(text: String) =
        WeatherApiHelper.parseWidgetWeatherData("""{"current":{},"daily":[{"precip_mm":"$text"}]}""")!!.rainDayMm

    @Test
    fun dayRainTextGivesItsLastNumber() {
        // "2 à 5" gives 5, the last number in the text.
        assertEquals(5.0, dayRain("2 à 5")!!, 0.0)
        // Non-breaking spaces around the number do not block parsing.
        assertEquals(4.0, dayRain("\u00a04\u00a0")!!, 0.0)
        // Text with no digits gives null.
        assertNull(dayRain("traces"))
    }

    @Test
    fun aResponseWithoutCurrentGivesNothing() {
        val body = """{"daily":[],"hourly":[]}"""
        // A body without "current" gives null, both when parsed directly and when fetched.
        assertNull(WeatherApiHelper.parseWidgetWeatherData(body))
        val server = serve(body)
        try {
            assertNull(WeatherApiHelper.fetchFullWeather("lyon-69001"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun oneSearchEntryWithoutSlugEmptiesTheResult() {
        val server = serve("""[{"label":"Lyon (69001)","slug":"lyon-69001"},{"label":"Ailleurs"}]""")
        try {
            // A single entry without a slug empties the whole result, including the valid Lyon
            // entry.
            assertTrue(WeatherApiHelper.searchCommunes("ly").isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
