/*
 * Draws a home-screen weather widget with Glance, taking every value it shows from the widget's
 * Preferences state. provideGlance reads that state inside provideContent and passes it to
 * WidgetContent. WidgetContent builds a left clock panel from an inflated RemoteViews layout, a
 * weather row of stat columns, and a city-name overlay. StatItem and StatItemDouble are
 * ColumnScope helpers that share a column's height between stacked value/label blocks. Each
 * missing key falls back to a placeholder string, so the widget still renders before any data is
 * stored.
 */
package fr.drasarix.meteo.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.AlarmClock
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.io.File

class GlanceWeatherWidgetM3 : GlanceAppWidget() {
    /**
     * Using PreferencesGlanceStateDefinition is what lets currentState<Preferences>() below return
     * this widget instance's stored key/value state.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Reading state inside provideContent means the content is recomposed with fresh
            // values whenever this widget's state is updated and the widget is refreshed.
            val prefs = currentState<Preferences>()
            WidgetContent(prefs)
        }
    }

    @Composable
    private fun WidgetContent(prefs: Preferences) {
        val context = LocalContext.current
        val slug = prefs[WidgetKeys.SLUG] ?: ""
        // An absent SLUG is sent as an empty string rather than omitted. NEW_TASK is needed
        // because a widget starts activities from outside any task, and CLEAR_TOP reuses an
        // existing MeteoActivity by clearing the activities above it.
        val meteoIntent = Intent(context, MeteoActivity::class.java).apply {
            putExtra("slug", slug)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The system alarm list is opened through its public action, so whichever clock app
        // handles ACTION_SHOW_ALARMS answers the tap.
        val clockIntent = Intent(AlarmClock.ACTION_SHOW_ALARMS).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(R.drawable.widget_bg_m3))
        ) {
            Row(modifier = GlanceModifier.fillMaxSize()) {
                // --- 1. BOÎTE À L'HEURE ---
                Column(
                    modifier = GlanceModifier
                        .width(135.dp)
                        .fillMaxHeight()
                        .background(ImageProvider(R.drawable.widget_bg_m3_clock))
                        .clickable(actionStartActivity(clockIntent))
                        .padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The clock is an inflated XML layout rather than Glance composables, so it
                    // has its own click wiring and visibility setup below.
                    val clockViews = RemoteViews(
                        context.packageName,
                        R.layout.glance_clock
                    )
                    // This PendingIntent uses a fixed request code, and FLAG_UPDATE_CURRENT
                    // refreshes the extras of a matching existing intent instead of creating a new
                    // one. FLAG_IMMUTABLE keeps the receiving app from altering the intent.
                    val pendingIntent: PendingIntent = PendingIntent.getActivity(
                        context,
                        20000,
                        clockIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The Glance clickable on the enclosing Column does not reach into the
                    // embedded RemoteViews, so the panel gets the same alarms action directly.
                    clockViews.setOnClickPendingIntent(R.id.m3_clock_panel, pendingIntent)

                    val alarm = prefs[WidgetKeys.NEXT_ALARM]
                    // The row shows only when NEXT_ALARM is present. An empty string still counts
                    // as present and shows an empty row.
                    if (alarm != null) {
                        clockViews.setViewVisibility(R.id.m3_alarm_row, android.view.View.VISIBLE)
                        clockViews.setTextViewText(R.id.m3_alarm, alarm)
                    } else {
                        // GONE rather than INVISIBLE, so the alarm row takes no space and the rest
                        // of the clock layout can close the gap.
                        clockViews.setViewVisibility(R.id.m3_alarm_row, android.view.View.GONE)
                    }
                    // AndroidRemoteViews places the prepared RemoteViews inside the Glance tree.
                    // Every change above must be made before this call.
                    AndroidRemoteViews(clockViews)
                }

                // --- 2. ZONE MÉTÉO ---
                Row(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .fillMaxHeight()
                        .clickable(actionStartActivity(meteoIntent))
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Colonne 1 : Température
                    Column(
                        modifier = GlanceModifier.width(60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // "--°" is shown until a temperature has been stored.
                        Text(
                            text = prefs[WidgetKeys.TEMP] ?: "--°",
                            style = TextStyle(
                                color = colorProvider(Color.White),
                                fontSize = 34.sp
                            )
                        )
                    }

                    // Colonne 2 : Vent & Ressenti
                    Column(
                        modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both StatItem calls use defaultWeight, so the two blocks split the
                        // column height evenly around the 4 dp spacer.
                        StatItem(prefs[WidgetKeys.FEELS_LIKE] ?: "--°", "RESSENTI")
                        Spacer(GlanceModifier.height(4.dp))
                        StatItem(prefs[WidgetKeys.WIND] ?: "--", "VENT")
                    }

                    // Colonne 3 : Pluie
                    Column(
                        modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each block stacks an amount over a percentage under one label. For
                        // example, with RAIN_H_MM "0.4" and RAIN_H_PCT "30%", it shows "0.4" above
                        // "30%" above "PLUIE/H".
                        StatItemDouble(
                            prefs[WidgetKeys.RAIN_H_MM] ?: "--", 
                            prefs[WidgetKeys.RAIN_H_PCT] ?: "--", 
                            "PLUIE/H"
                        )
                        Spacer(GlanceModifier.height(4.dp))
                        StatItemDouble(
                            prefs[WidgetKeys.RAIN_D_MM] ?: "--", 
                            prefs[WidgetKeys.RAIN_D_PCT] ?: "--", 
                            "PLUIE/J"
                        )
                    }

                    // Colonne 4 : Soleil
                    Column(
                        modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label comes from state as well as the time. When SOLAR_LABEL is
                        // absent it reads "LEVER".
                        StatItem(prefs[WidgetKeys.SOLAR_TIME] ?: "--:--", prefs[WidgetKeys.SOLAR_LABEL] ?: "LEVER")
                        Spacer(GlanceModifier.height(4.dp))
                        StatItem(prefs[WidgetKeys.SOLAR_REMAINING] ?: "--h--", "RESTANT")
                    }

                    // Colonne 5 : Mise à jour (Colonne plus fine)
                    val updPath = prefs[stringPreferencesKey("updated_img")]
                    // The image path is read under the raw key "updated_img", not through
                    // WidgetKeys. It is used only if the file exists on disk at composition time.
                    // The bitmap is decoded from that file on every composition.
                    if (updPath != null && File(updPath).exists()) {
                        val bitmap = BitmapFactory.decodeFile(updPath)
                        // decodeFile returns null for unreadable or non-image files, so the image
                        // box is emitted only for a decoded bitmap.
                        if (bitmap != null) {
                            Box(
                                modifier = GlanceModifier.width(14.dp).fillMaxHeight(),
                                contentAlignment = Alignment.TopCenter
                            ) {
                                Image(
                                    provider = ImageProvider(bitmap),
                                    contentDescription = "Mise à jour",
                                    modifier = GlanceModifier.padding(top = 10.dp)
                                )
                            }
                        }
                    } else {
                        // Keeps an empty 14 dp slot, the same width as the image box, so the other
                        // columns don't widen when no update image exists.
                        Box(modifier = GlanceModifier.width(14.dp).fillMaxHeight()) {}
                    }
                }
            }

            // --- 3. NOM DE LA VILLE (Overlay en haut) ---
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .padding(start = 145.dp, top = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Declared after the Row in the same Box, so it is drawn on top of it. The 145 dp
                // start padding is the 135 dp clock width plus 10 dp, which puts the city name
                // over the weather area.
                Text(
                    text = prefs[WidgetKeys.CITY] ?: "VILLE INCONNUE",
                    style = TextStyle(
                        color = colorProvider(Color(0xFFA888FF)), // Violet clair
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }

    /**
     * Must be called inside a Column, because defaultWeight here shares that parent's height among
     * sibling items. With two calls, each gets half of what remains after the spacer.
     */
    @Composable
    fun ColumnScope.StatItem(topValue: String, bottomLabel: String) {
        Column(
            modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = topValue,
                style = TextStyle(
                    color = colorProvider(Color(0xFFF5F0FF)),
                    fontSize = 14.sp
                )
            )
            Spacer(GlanceModifier.height(2.dp))
            // The label uses a smaller size and a darker violet so it reads as secondary to the
            // value above it.
            Text(
                text = bottomLabel,
                style = TextStyle(
                    color = colorProvider(Color(0xFF9070FF)),
                    fontSize = 10.sp
                )
            )
        }
    }

    /**
     * Same weighting rule as StatItem. The two values are grouped in their own inner Column so
     * they stay together above the label.
     */
    @Composable
    fun ColumnScope.StatItemDouble(val1: String, val2: String, label: String) {
        Column(
            modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = val1,
                    style = TextStyle(
                        color = colorProvider(Color(0xFFF5F0FF)),
                        fontSize = 14.sp
                    )
                )
                // The second value uses the lighter violet so it stands apart from the first.
                Text(
                    text = val2,
                    style = TextStyle(
                        color = colorProvider(Color(0xFFA888FF)),
                        fontSize = 14.sp
                    )
                )
            }
            Spacer(GlanceModifier.height(2.dp))
            Text(
                text = label,
                style = TextStyle(
                    color = colorProvider(Color(0xFF9070FF)),
                    fontSize = 10.sp
                )
            )
        }
    }

    /**
     * The color is fixed and does not follow the system day/night theme.
     */
    private fun colorProvider(color: Color) = ColorProvider(color)
}
