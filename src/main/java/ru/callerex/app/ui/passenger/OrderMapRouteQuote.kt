/*
 * Turns the entered origin and stops into a priced, drawn route by writing to the Compose state
 * holders it is given. If any endpoint is missing, it clears the quote and route and may centre
 * the map on the one known endpoint. Otherwise it draws a straight-line preview, waits briefly,
 * and fetches a quote on the IO dispatcher. It then checks the reply against the requested stops
 * and keeps either the server route or the preview. Every change to the drawn route increments
 * routeFitEpoch so the map refits.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.driver.parseRoutePoints
import java.util.concurrent.CancellationException
import kotlin.math.abs

/** Requests a price quote for the current route and updates the map state with the result. */
internal suspend fun runRouteQuote(
    session: SessionViewModel,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    originLabel: MutableState<String>,
    destLabel: MutableState<String>,
    routeAddresses: MutableState<List<RouteAddress>>,
        selectedCarClass: MutableState<String>,
            districtCode: MutableState<String>,
            quote: MutableState<JSONObject?>,
            routePoints: MutableState<List<GeoPoint>>,
            routeConfirmed: MutableState<Boolean>,
            quoteFailed: MutableState<Boolean>,
            routeFitEpoch: MutableIntState,
            routeFitIncludeUser: MutableState<Boolean>,
            picking: MutableState<String?>,
    mapCenter: MutableState<GeoPoint>,
            focusPoint: MutableState<GeoPoint?>,
            focusZoom: MutableState<Double>,
            focusEpoch: MutableIntState,
            error: MutableState<String?>
) {
    // Cleared first so a failure from an earlier run is not shown during this one.
    quoteFailed.value = false
    val oLa = originLat.value
    val oLo = originLon.value
    val dLa = destLat.value
    val dLo = destLon.value
    if (oLa == null || oLo == null || dLa == null || dLo == null) {
        quote.value = null
        routePoints.value = emptyList()
        routeConfirmed.value = false
        // The map is moved only while no point is being picked, and the origin wins over the
        // destination.
        if (picking.value == null) {
            if (oLa != null && oLo != null) focusOn(
                mapCenter, focusPoint, focusZoom, focusEpoch,
                GeoPoint(oLa, oLo), 16.0
            )
            else if (dLa != null && dLo != null) focusOn(
                mapCenter, focusPoint, focusZoom, focusEpoch,
                GeoPoint(dLa, dLo), 16.0
            )
        }
        return
    }

    // With no route addresses, the destination is the only stop, so allStops always has at least
    // one entry.
    val allStops = routeAddresses.value.ifEmpty {
        listOf(RouteAddress(destLabel.value, dLa, dLo))
    }
    // This is a straight polyline from the origin through each stop, so an origin and two stops
    // give three points.
    val optimistic = listOf(GeoPoint(oLa, oLo)) + allStops.map { GeoPoint(it.lat, it.lon) }
    quote.value = null
    routePoints.value = optimistic
    routeConfirmed.value = false
    // The fit leaves out the user's location, and raising the epoch asks the map to refit to the
    // preview.
    routeFitIncludeUser.value = false
    routeFitEpoch.intValue += 1
    // delay is a cancellation point, so a coroutine cancelled here stops before any request is
    // sent.
    delay(220)
    try {
        val res = withContext(Dispatchers.IO) {
            requestRouteQuote(session, oLa, oLo, dLa, dLo, originLabel, destLabel, allStops, selectedCarClass)
        }
        // The server must echo every stop within 25 m of the requested position.
        val stops = res.optJSONArray("route_stops")
        // Counts must match, and a missing item or coordinate becomes NaN, which fails the
        // finiteness check.
        val stopsMatch = stops != null &&
            stops.length() == allStops.size &&
            allStops.indices.all { index ->
                val item = stops.optJSONObject(index)
                val lat = item?.optDouble("latitude", Double.NaN) ?: Double.NaN
                val lon = item?.optDouble("longitude", Double.NaN) ?: Double.NaN
                abs(lat).isFinite() && abs(lon).isFinite() &&
                    GeoPoint(lat, lon).distanceToAsDouble(GeoPoint(allStops[index].lat, allStops[index].lon)) <= 25.0
            }
        val routePts = parseRoutePoints(res)
        // For "moscow", a server route of at least two points is also required, and this exception
        // takes the failure branch below.
        if (!stopsMatch || (districtCode.value == "moscow" && routePts.size < 2)) {
            throw IllegalStateException("Сервер не учёл все остановки маршрута. Цена и маршрут пока недоступны.")
        }
        quote.value = res
        // A class missing from class_availability counts as available. An unavailable selection
        // moves to the first available class in this fixed order, or to ECONOMY if none is
        // available.
        if ((res.optJSONObject("class_availability")?.optBoolean(selectedCarClass.value, true) == false)) {
            val firstAllowed = listOf("ECONOMY", "COMFORT", "COMFORT_PLUS", "BUSINESS")
                .firstOrNull { cls -> res.optJSONObject("class_availability")?.optBoolean(cls, false) == true }
            selectedCarClass.value = firstAllowed ?: "ECONOMY"
        }
        quoteFailed.value = false
        // A server route with fewer than two points keeps the preview, and the route stays
        // unconfirmed.
        routePoints.value = if (routePts.size >= 2) routePts else optimistic
        routeConfirmed.value = routePts.size >= 2
        routeFitIncludeUser.value = false
        routeFitEpoch.intValue += 1
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure the preview stays on the map, and the exception message becomes the shown
        // error.
        quote.value = null
        quoteFailed.value = true
        routePoints.value = optimistic
        routeConfirmed.value = false
        routeFitIncludeUser.value = false
        routeFitEpoch.intValue += 1
        error.value = e.message
    }
}
