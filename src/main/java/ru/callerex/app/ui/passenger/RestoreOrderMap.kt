/*
 * Prepares the passenger map on entry: it seeds the pickup point from the device location, or
 * requests location permission, and then loads either the open order list or the active order.
 * Location handling runs first. Both network calls run on the IO dispatcher, and their failures
 * only leave state unchanged or empty.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MarkLocation

internal suspend fun restoreOrderMap(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    allowActiveRestore: Boolean,
    session: SessionViewModel,
    originLat: MutableState<Double?>,
    originLabel: MutableState<String>,
    scope: CoroutineScope,
    bothAddressesPickerMode: Boolean,
    userFix: MutableState<Location?>,
    mapPickMode: MutableState<String?>,
    pickerSeedCenter: MutableState<GeoPoint?>,
    pickerLocateHoldUntil: MutableState<Long>,
    mapCenter: MutableState<GeoPoint>,
    pickerFocusPoint: MutableState<GeoPoint?>,
    pickerFocusZoom: MutableState<Double>,
    pickerFocusEpoch: MutableIntState,
    pickerMapReady: MutableState<Boolean>,
    pickerDistrictCode: MutableState<String>,
    pickerLabel: MutableState<String>,
    originLon: MutableState<Double?>,
    openOrders: MutableState<JSONArray>,
) {
    // Without permission no location is read at all, and the request launched below reports its
    // result to the launcher's callback, not to this call.
    if (MarkLocation.hasPermission(context)) {
        val fix = MarkLocation.current(context)
        if (fix != null) {
            // A live fix is applied only when the origin lacks a latitude or a label, so an origin
            // the user already chose is kept.
            if (originLat.value == null || originLabel.value
                    .isBlank()
            ) {
                applyMyLocation(
                    scope = scope,
                    bothAddresses = bothAddressesPickerMode,
                    userFix = userFix,
                    picking = mapPickMode,
                    seedPoint = pickerSeedCenter,
                    pickerLocateHoldUntil = pickerLocateHoldUntil,
                    mapCenter = mapCenter,
                    focusPoint = pickerFocusPoint,
                    focusZoom = pickerFocusZoom,
                    focusEpoch = pickerFocusEpoch,
                    pickerReady = pickerMapReady,
                    session = session,
                    districtCode = pickerDistrictCode,
                    pickerLabel = pickerLabel,
                    originLat = originLat,
                    originLon = originLon,
                    originLabel = originLabel,
                    fix = fix,
                    zoom = 16.0,
                    updateOrigin = true,
                )
            }
        } else {
            // A negative age, meaning a fix stamped in the future, also fails the 0..45000 check.
            // For example, a 30 s old fix is used and a 46 s old one is ignored. As on the
            // live-fix path, an origin the user already chose is kept.
            MarkLocation.lastKnown(context)
                // Only a cached fix that is at most 45 seconds old is used.
                ?.takeIf { System.currentTimeMillis() - it.time in 0L..45000L }
                ?.takeIf { originLat.value == null || originLabel.value.isBlank() }
                ?.let { fix ->
                    originLat.value = fix.latitude
                    originLon.value = fix.longitude
                    if (originLabel.value.isBlank()) {
                        originLabel.value = "Моё место"
                    }
                }
        }
    } else {
        permissionLauncher.launch(MarkLocation.requiredPermissions())
    }
    if (!allowActiveRestore && session.loggedIn) {
        // A failed request yields an empty array, which clears any list shown before; a cancelled
        // one leaves the list alone.
        val openRows = runCatching { withContext(Dispatchers.IO) { loadActiveOrders(session) } }
            .getOrElse { if (it is CancellationException) throw it else JSONArray() }
        openOrders.value = openRows
    }
    if (allowActiveRestore) {
        runCatching {
            val body = withContext(Dispatchers.IO) { session.api.activeOrder() }
            // The id is read from the top level first, then from a nested order object. If both
            // are blank, or the call throws, passengerOrderId keeps its value.
            val activeOrderId = body.optString("id").ifBlank {
                body.optJSONObject("order")?.optString("id").orEmpty()
            }
            if (activeOrderId.isNotBlank()) session.passengerOrderId = activeOrderId
        }
    }
}
