// Stand-in for the weather server and its icon host, which can't be reached from here. A small HTTP
// server on this machine (the JDK's own), answering what the app calls from communes.json beside it:
// /api/search?q=, /api/meteo/<slug>, /api/ha/<slug> and the numbered icons /icons/<n>.svg.
// start() points the app's setting, the system property "meteo.server", at it.
package fr.drasarix.meteo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object MeteoServer {

    private val communes: List<JSONObject> by lazy {
        val arr = JSONArray(File("stubs/meteo-server/communes.json").readText())
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Starts on a free port of this machine and points the app at it; the caller stops it. */
    fun start(): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("meteo.server", "http://${server.address.address.hostAddress}:${server.address.port}")
        return server
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val base = System.getProperty("meteo.server")
        val record = communes.firstOrNull { it.getString("slug") == path.substringAfterLast("/") }
        val (type, body) = when {
            path == "/api/search" -> {
                val query = fold(URLDecoder.decode(exchange.requestURI.rawQuery?.substringAfter("q=") ?: "", "UTF-8"))
                val found = communes.filter { c ->
                    listOf("label", "slug", "postal").any { fold(c.getString(it)).contains(query) }
                }
                "application/json" to JSONArray(found.map {
                    JSONObject().put("label", it.getString("label")).put("slug", it.getString("slug"))
                }).toString()
            }
            path.startsWith("/api/meteo/") && record != null -> "application/json" to JSONObject().apply {
                for (key in listOf("current", "daily", "hourly", "rain_next_hour")) put(key, record.get(key))
            }.toString()
            path.startsWith("/api/ha/") && record != null -> {
                val current = record.getJSONObject("current")
                val today = record.getJSONArray("daily").getJSONObject(0)
                "application/json" to JSONObject().apply {
                    for (key in listOf("temp", "feels_like", "description", "wind_speed", "wind_dir", "humidity")) {
                        put(key, current.opt(key))
                    }
                    put("today_max", today.opt("temp_max"))
                    put("today_min", today.opt("temp_min"))
                    put("today_rain_prob", today.opt("precip_prob"))
                    put("updated_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE).format(Date()))
                    put("icon_url", "$base/icons/${current.getInt("icon")}.svg")
                }.toString()
            }
            path.matches(Regex("/icons/\\d+\\.svg")) -> "image/svg+xml" to icon(path.filter { it.isDigit() }.toInt())
            else -> {
                exchange.sendResponseHeaders(404, -1)
                return
            }
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Lower case without accents, so "saint-étienne" and "SAINT-ETIENNE" match alike. */
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    /** One plain disc per icon number, its colour computed from the number. */
    private fun icon(number: Int): String {
        val color = String.format("#%06X", (number * 0x3A5F17 + 0x406080) and 0xFFFFFF)
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\" viewBox=\"0 0 64 64\">" +
            "<circle cx=\"32\" cy=\"32\" r=\"28\" fill=\"$color\"/></svg>"
    }
}
