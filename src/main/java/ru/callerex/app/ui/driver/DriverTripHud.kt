/*
 * Builds a heads-up display from a live trip JSON object, drawn with Compose. parseRoutePoints
 * turns the JSON into GeoPoints. driverManeuverFromRoute scans those points for the next turn, and
 * driverEtaFromLive turns remaining minutes into a local clock label. The resulting hints go to
 * DriverManeuverChip and DriverEtaStrip, which only draw them. Nothing is shared between calls;
 * each function works on its arguments alone.
 */
package ru.callerex.app.ui.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONObject
import org.osmdroid.util.GeoPoint

import ru.callerex.app.ui.map.MarkLiveMapArt
import ru.callerex.app.ui.theme.markManrope

@Composable
fun DriverManeuverChip(hint: DriverManeuverHint?, modifier: Modifier = Modifier) {
    // With no hint the chip emits nothing, so it takes up no layout space.
    if (hint == null) return
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF2B7FFF),
        shadowElevation = 10.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TurnGlyph(hint.turn)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = formatMeters(hint.meters),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = markManrope,
                )
                Text(
                    text = turnCaption(hint.turn),
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = markManrope,
                )
            }
        }
    }
}

@Composable
fun DriverEtaStrip(hint: DriverEtaHint, modifier: Modifier = Modifier) {
    // The strip is hidden only when all three values are null; any single missing value is shown
    // as a dash instead.
    if (hint.meters == null && hint.minutes == null && hint.etaLabel == null) return
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color(0xE61E2329),
        shadowElevation = 12.dp,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = hint.meters?.let { formatMeters(it) } ?: "—",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
            Text(
                text = hint.etaLabel ?: "—",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
            Text(
                text = hint.minutes?.let { "$it мин" } ?: "—",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
        }
    }
}

@Composable
private fun TurnGlyph(turn: DriverTurn) {
    // Rotation in degrees, clockwise, applied to an upward triangle. Arrive uses the same angle as
    // Straight, so only the caption tells them apart.
    val rot = when (turn) {
        DriverTurn.Straight -> 0f
        DriverTurn.SlightLeft -> -35f
        DriverTurn.Left -> -90f
        DriverTurn.SlightRight -> 35f
        DriverTurn.Right -> 90f
        DriverTurn.Arrive -> 0f
    }
    Box(
        modifier = Modifier
            .size(42.dp)
            .background(Color.White.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "▲",
            modifier = Modifier.rotate(rot),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Finds the first noticeable bearing change along the route (at least 25 m ahead, within 2.5 km);
 * otherwise reports straight driving or arrival based on the total route length.
 */
fun driverManeuverFromRoute(route: List<GeoPoint>): DriverManeuverHint? {
    // A single point has no bearing, so no chip is produced.
    if (route.size < 2) return null
    val start = route.first()
    // The loop starts at index 1 and compares each segment's bearing with the bearing of the
    // segment before it.
    var prevBearing = MarkLiveMapArt.bearing(start, route[1])
    var accumulated = haversineMeters(start, route[1])
    for (i in 1 until route.lastIndex) {
        val a = route[i]
        val b = route[i + 1]
        val seg = haversineMeters(a, b)
        val bearing = MarkLiveMapArt.bearing(a, b)
        val delta = normalizeDelta(bearing - prevBearing)
        // A bend counts only if it is at least 28° and at least 25 m has been accumulated. For
        // example, bearings of 10° then 80° give a delta of 70°, which classifies as Right.
        if (abs(delta) >= 28f && accumulated >= 25.0) {
            val turn = classifyTurn(delta)
            // The distance is floored at 10 m, so the chip never shows a smaller figure.
            return DriverManeuverHint(turn, accumulated.toInt().coerceAtLeast(10))
        }
        accumulated += seg
        // Scanning stops after 2.5 km, and the result falls through to the whole-route fallback
        // below.
        if (accumulated > 2500.0) break
        prevBearing = bearing
    }
    // The fallback length sums every segment of the route, not just the scanned part. Under 80 m
    // it reports arrival.
    val total = route.zipWithNext().sumOf { (a, b) -> haversineMeters(a, b) }
    return DriverManeuverHint(
        turn = if (total < 80.0) DriverTurn.Arrive else DriverTurn.Straight,
        meters = total.toInt().coerceAtLeast(10),
    )
}

fun driverEtaFromLive(
    meters: Int?,
    minutes: Int?,
    nowMillis: Long = System.currentTimeMillis(),
): DriverEtaHint {
    // Null or non-positive minutes give no label. Otherwise, for example, now plus 12 minutes is
    // formatted as HH:mm in the device's time zone. The 60_000L literal keeps the product in Long.
    val eta = minutes?.takeIf { it > 0 }?.let { m ->
        Instant.ofEpochMilli(nowMillis + m * 60_000L)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }
    return DriverEtaHint(meters = meters, minutes = minutes, etaLabel = eta)
}

/** Prefers the approach line when it has at least two points, falling back to the trip route. */
fun parseRoutePoints(live: JSONObject?): List<GeoPoint> {
    // The approach line is used only with at least two entries; otherwise "route" is used. If both
    // are absent the result is an empty list.
    val lineArr = live?.optJSONObject("approach")?.optJSONArray("line")?.takeIf { it.length() >= 2 }
        ?: live?.optJSONArray("route")
        ?: return emptyList()
    return buildList(lineArr.length()) {
        for (i in 0 until lineArr.length()) {
            // Each entry must be an array with latitude first and longitude second; entries that
            // are not arrays, or are shorter than two, are skipped.
            val p = lineArr.optJSONArray(i) ?: continue
            if (p.length() >= 2) add(GeoPoint(p.optDouble(0), p.optDouble(1)))
        }
    }
}

/**
 * Negative deltas turn left and positive ones right. Magnitudes from 28° up to 55° count as slight
 * and 55° or more as full, so -40° becomes SlightLeft.
 */
private fun classifyTurn(deltaDeg: Float): DriverTurn = when {
    deltaDeg <= -55f -> DriverTurn.Left
    deltaDeg <= -28f -> DriverTurn.SlightLeft
    deltaDeg >= 55f -> DriverTurn.Right
    deltaDeg >= 28f -> DriverTurn.SlightRight
    else -> DriverTurn.Straight
}

private fun turnCaption(turn: DriverTurn): String = when (turn) {
    DriverTurn.Straight -> "Прямо"
    DriverTurn.SlightLeft -> "Левее"
    DriverTurn.Left -> "Налево"
    DriverTurn.SlightRight -> "Правее"
    DriverTurn.Right -> "Направо"
    DriverTurn.Arrive -> "Прибытие"
}

/**
 * Values below 1000 print as whole meters. Larger ones print as kilometers with one decimal and
 * the Russian locale's comma, so 1500 becomes "1,5 км".
 */
internal fun formatMeters(m: Int): String =
    if (m < 1000) "$m м" else String.format(Locale.forLanguageTag("ru-RU"), "%.1f км", m / 1000.0)

/**
 * Wraps a bearing difference into the range -180..180. For example, 350° minus 10° gives 340°,
 * which becomes -20°, so a small left bend across north is not read as a large right turn.
 */
private fun normalizeDelta(deg: Float): Float {
    var d = deg
    while (d > 180f) d -= 360f
    while (d < -180f) d += 360f
    return d
}

/**
 * Haversine great-circle distance in meters, using a spherical Earth radius of 6,371,000 m.
 */
private fun haversineMeters(a: GeoPoint, b: GeoPoint): Double {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2).let { it * it } + cos(lat1) * cos(lat2) * sin(dLng / 2).let { it * it }
    return 2 * 6371000.0 * atan2(sqrt(h), sqrt(1 - h))
}
