package fr.drasarix.meteo.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * The home-screen widget's receiver, drawn by [GlanceWeatherWidgetM3]. A deleted widget loses its
 * settings, and the periodic refresh stops with the last one.
 */
class WeatherWidgetM3 : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = GlanceWeatherWidgetM3()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Settings are kept per widget id, so each removed id's entry goes.
        appWidgetIds.forEach { WidgetPrefs.deleteWidget(context, it) }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // onDisabled runs once the last instance is gone, leaving no widget to refresh.
        WeatherUpdateWorker.cancel(context)
    }
}
