/*
 * Handles the map picker's use-my-location action. It marks the picker not ready, then snaps the
 * GPS fix through the session API on the IO dispatcher. On success it seeds the picker position,
 * moves the map focus to the snapped point and sets the label. The picker is re-enabled only on
 * that success path.
 */
package ru.callerex.app.ui.passenger

import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel

/** Picker mode: jump the map to the snapped GPS fix and take its label. */
suspend fun applyMyLocationPicker(
    fix: Location,
    zoom: Double,
    pickerReady: MutableState<Boolean>,
    session: SessionViewModel,
    districtCode: MutableState<String>,
    picking: MutableState<String?>,
    seedPoint: MutableState<GeoPoint?>,
    pickerLocateHoldUntil: MutableState<Long>,
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
    pickerLabel: MutableState<String>,
) {
    // Cleared first so the picker counts as not ready for the whole network wait; only the success
    // path sets it back to true.
    pickerReady.value = false
    try {
        setDistrictIfNeeded(session, districtCode, fix.latitude, fix.longitude)
        val hit = withContext(Dispatchers.IO) {
            snapPlaceAt(session, fix, districtCode)
        }
        if (picking.value == null) return    // picker closed while awaiting
        // If the reply lacks a coordinate, that coordinate falls back to the raw fix, so the map
        // still moves near the GPS position.
        val snapped = GeoPoint(hit.optDouble("latitude", fix.latitude),
                               hit.optDouble("longitude", fix.longitude))
        // Seed the picker's position before moving the map to it.
        seedPoint.value = snapped
        // Stores a deadline 1500 ms ahead; for example, a call at t ms stores t + 1500.
        pickerLocateHoldUntil.value =
            System.currentTimeMillis() + 1500L
        focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, snapped, zoom)
        pickerLabel.value = hit.optString("label").ifBlank { "Точка на карте" }
        pickerReady.value = true
    } catch (e: Exception) {
        // State changes only while the picker is still open: the label becomes the no-road message
        // and the hold deadline resets to 0.
        if (picking.value != null) {
            pickerLabel.value = "Рядом нет дороги"
            pickerReady.value = false
            pickerLocateHoldUntil.value = 0L
        }
    }
}
