/*
 * Reads one location fix and decides whether to apply it, based on whether a locate request is
 * pending and whether the origin is still empty. A pending request is applied like a normal
 * locate. Without one, the fix only fills a missing origin and is otherwise dropped. Error
 * messages are likewise quieter when nothing is pending, and pendingLocate is reset at the end
 * whenever the call does not throw.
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

internal suspend fun permissionLocate(
    context: Context,
    pendingLocate: MutableState<Boolean>,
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
) {
    val fix = MarkLocation.current(context)
    if (fix != null) {
        // A pending request takes no caller preference for the origin: the origin is updated
        // whenever no picker is open, and zoom is 18 with a picker open and 16 without.
        if (pendingLocate.value) {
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
                updateOrigin = picking.value == null,
            )
        } else if (originLabel.value.isBlank() || originLat.value == null) {
            // This branch is reached with no pending request only when the origin label is blank
            // or its latitude is null. The origin is then always filled at zoom 16, even if a
            // picker is open. If the origin is already set, the fix is discarded.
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
                zoom = 16.0,
                updateOrigin = true,
            )
        }
    } else if (!MarkLocation.isLocationEnabled(context)) {
        // Disabled location services are reported even when no request is pending.
        error.value = "Включите геолокацию в настройках телефона."
    } else if (pendingLocate.value) {
        // A missing fix with services on is reported only when the user asked to locate; otherwise
        // it passes silently.
        error.value = "Не удалось получить геолокацию. Выйдите на открытое место и повторите."
    }
    pendingLocate.value = false
}
