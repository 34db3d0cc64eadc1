/*
 * Reads the device location once and, when a fix arrives, hands it with all of the screen state to
 * applyMyLocation. When no fix arrives, it sets one of two error messages depending on whether
 * location services are switched on. The pendingLocate flag is cleared on every exit path.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MarkLocation

internal suspend fun locateMe(
    context: Context,
    updateOrigin: Boolean,
    picking: MutableState<String?>,
    scope: CoroutineScope,
    bothAddresses: Boolean,
    userFix: MutableState<Location?>,
    seedPoint: MutableState<GeoPoint?>,
    pickerLocateHoldUntil: MutableState<Long>,
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
    pickerReady: MutableState<Boolean>,
    session: SessionViewModel,
    districtCode: MutableState<String>,
    pickerLabel: MutableState<String>,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    originLabel: MutableState<String>,
    error: MutableState<String?>,
    pendingLocate: MutableState<Boolean>,
) {
    // The finally block clears pendingLocate even if MarkLocation.current throws or the coroutine
    // is cancelled while it waits for a fix.
    try {
        val fix = MarkLocation.current(context)
        if (fix != null) {
            // Zoom is 18 while a picker is open (picking non-null) and 16 otherwise, and the
            // origin is updated only if the caller asked for it and no picker is open. For
            // example, with updateOrigin true and picking "to", applyMyLocation gets zoom 18 and
            // updateOrigin false.
            applyMyLocation(
                scope = scope,
                bothAddresses = bothAddresses,
                userFix = userFix,
                picking = picking,
                seedPoint = seedPoint,
                pickerLocateHoldUntil = pickerLocateHoldUntil,
                mapCenter = mapCenter,
                focusPoint = focusPoint,
                focusZoom = focusZoom,
                focusEpoch = focusEpoch,
                pickerReady = pickerReady,
                session = session,
                districtCode = districtCode,
                pickerLabel = pickerLabel,
                originLat = originLat,
                originLon = originLon,
                originLabel = originLabel,
                fix = fix,
                zoom = if (picking.value != null) 18.0 else 16.0,
                updateOrigin = updateOrigin && picking.value == null,
            )
        } else {
            // With no fix, the message separates location services being switched off from being
            // on but not yielding a position.
            if (!MarkLocation.isLocationEnabled(context)) {
                error.value = "Включите геолокацию в настройках телефона."
            } else {
                error.value = "Не удалось получить геолокацию. Выйдите на открытое место и повторите."
            }
        }
    } finally {
        pendingLocate.value = false
    }
}
