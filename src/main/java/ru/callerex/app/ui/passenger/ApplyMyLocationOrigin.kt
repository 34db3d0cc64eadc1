/*
 * Sets the trip origin from a GPS fix. It snaps the fix through the session API on the IO
 * dispatcher, stores the snapped coordinates and label, and focuses the map on them. If any
 * exception is thrown, the raw fix becomes the origin instead.
 */
package ru.callerex.app.ui.passenger

import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel

/** Origin mode: snap the GPS fix to a nearby place and use it as the origin. */
suspend fun applyMyLocationOrigin(
    fix: Location,
    zoom: Double,
    session: SessionViewModel,
    districtCode: MutableState<String>,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    originLabel: MutableState<String>,
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
) {
    try {
        setDistrictIfNeeded(session, districtCode, fix.latitude, fix.longitude)
        val hit = withContext(Dispatchers.IO) {
            snapPlaceAt(session, fix, districtCode)
        }
        // Each coordinate falls back to the fix on its own, so a reply with only a latitude keeps
        // the fix's longitude.
        val lat = hit.optDouble("latitude", fix.latitude)
        val lon = hit.optDouble("longitude", fix.longitude)
        originLat.value = lat
        originLon.value = lon
        originLabel.value = hit.optString("label").ifBlank { "Моё место" }
        focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, GeoPoint(lat, lon), zoom)
    } catch (e: Exception) {
        // Snapping failed: keep the raw GPS fix, named as the default so the label matches it.
        originLat.value = fix.latitude
        originLon.value = fix.longitude
        originLabel.value = "Моё место"
    }
}
