/*
 * Reads and writes the Compose state holders of the live trip screen through small getter and
 * setter functions, and builds three flows on top of them: picking a pickup point, handling the
 * location permission result, and starting the manual session lifecycle. A location request first
 * checks locationBusy. If an address is given, it writes coordinates directly. Otherwise it marks
 * the request busy, clears the error, and either asks for permissions or fetches the current
 * location in a coroutine. The permission result handler and the request handler both pass
 * fetchCurrentLocation the same pending lat, lng, address query, signal, error and busy holders.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MarkLocation

/**
 * Each getter returns the holder's current value and each setter overwrites it; reading .value
 * during composition is what makes Compose recompose when the holder changes later.
 */
internal fun liveTripScreenIosLambda6(trip: MutableState<JSONObject?>): JSONObject? = trip.value

internal fun liveTripScreenIosLambda9(route: MutableState<JSONArray>): JSONArray = route.value

internal fun liveTripScreenIosLambda13(status: MutableState<String?>): String? = status.value

internal fun liveTripScreenIosLambda16(hasFit: MutableState<Boolean>): Boolean = hasFit.value

internal fun liveTripScreenIosLambda17(hasFit: MutableState<Boolean>, value: Boolean) { hasFit.value = value }

private fun liveTripScreenIosLambda19(state: MutableState<Boolean>): Boolean = state.value

internal fun liveTripScreenIosLambda20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun liveTripScreenIosLambda25(state: MutableState<Boolean>): Boolean = state.value

internal fun liveTripScreenIosLambda26(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun liveTripScreenIosLambda28(celebrating: MutableState<Boolean>): Boolean = celebrating.value

internal fun liveTripScreenIosLambda29(celebrating: MutableState<Boolean>, value: Boolean) { celebrating.value = value }

private fun liveTripScreenIosLambda31(state: MutableState<Boolean>): Boolean = state.value

internal fun liveTripScreenIosLambda32(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun liveTripScreenIosLambda34(tariffInfo: MutableState<JSONObject?>): JSONObject? = tariffInfo.value

internal fun liveTripScreenIosLambda37(tariffError: MutableState<String?>): String? = tariffError.value

internal fun liveTripScreenIosLambda40(compareFetched: MutableState<Boolean>): Boolean = compareFetched.value

internal fun liveTripScreenIosLambda41(compareFetched: MutableState<Boolean>, value: Boolean) { compareFetched.value = value }

private fun liveTripScreenIosLambda43(compareDialogVisible: MutableState<Boolean>): Boolean = compareDialogVisible.value

internal fun liveTripScreenIosLambda44(compareDialogVisible: MutableState<Boolean>, value: Boolean) { compareDialogVisible.value = value }

private fun liveTripScreenIosLambda46(isComparing: MutableState<Boolean>): Boolean = isComparing.value

internal fun liveTripScreenIosLambda47(isComparing: MutableState<Boolean>, value: Boolean) { isComparing.value = value }

internal fun liveTripScreenIosLambda49(tariffs: MutableState<JSONObject?>): JSONObject? = tariffs.value

internal fun liveTripScreenIosLambda52(state: MutableState<String?>): String? = state.value

internal fun liveTripScreenIosLambda55(showManualTripEditor: MutableState<Boolean>): Boolean = showManualTripEditor.value

internal fun liveTripScreenIosLambda56(showManualTripEditor: MutableState<Boolean>, value: Boolean) { showManualTripEditor.value = value }

internal fun liveTripScreenIosLambda58(state: MutableState<Boolean>): Boolean = state.value

internal fun liveTripScreenIosLambda59(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun liveTripScreenIosLambda61(manualEditorOpensDetail: MutableState<Boolean>): Boolean = manualEditorOpensDetail.value

internal fun liveTripScreenIosLambda62(manualEditorOpensDetail: MutableState<Boolean>, value: Boolean) { manualEditorOpensDetail.value = value }

private fun liveTripScreenIosLambda64(manualEditorBusy: MutableState<Boolean>): Boolean = manualEditorBusy.value

internal fun liveTripScreenIosLambda65(manualEditorBusy: MutableState<Boolean>, value: Boolean) { manualEditorBusy.value = value }

internal fun liveTripScreenIosLambda67(manualEditorError: MutableState<String?>): String? = manualEditorError.value

internal fun liveTripScreenIosLambda70(manualEditorAddressQuery: MutableState<String?>): String? = manualEditorAddressQuery.value

/**
 * intValue reads the counter as a primitive without boxing; the location request handler below
 * only ever raises it by one.
 */
internal fun liveTripScreenIosLambda73(manualEditorAddressDebounce: MutableIntState): Int = manualEditorAddressDebounce.intValue

internal fun liveTripScreenIosLambda76(manualStartSuggestion: MutableState<String?>): String? = manualStartSuggestion.value

internal fun liveTripScreenIosLambda79(manualSubmitting: MutableState<Boolean>): Boolean = manualSubmitting.value

internal fun liveTripScreenIosLambda80(manualSubmitting: MutableState<Boolean>, value: Boolean) { manualSubmitting.value = value }

internal fun liveTripScreenIosLambda82(pollSignal: MutableIntState): Int = pollSignal.intValue

private fun liveTripScreenIosLambda85(manualExpectedDropoffLat: MutableState<Double?>): Double? = manualExpectedDropoffLat.value

private fun liveTripScreenIosLambda88(manualExpectedDropoffLng: MutableState<Double?>): Double? = manualExpectedDropoffLng.value

private fun liveTripScreenIosLambda91(manualEstimatedDistanceKm: MutableState<Float?>): Float? = manualEstimatedDistanceKm.value

/**
 * This private read is the reentry guard checked first by the location request handler.
 */
private fun liveTripScreenIosLambda94(locationBusy: MutableState<Boolean>): Boolean = locationBusy.value

internal fun liveTripScreenIosLambda95(locationBusy: MutableState<Boolean>, value: Boolean) { locationBusy.value = value }

internal fun liveTripScreenIosLambda97(locationError: MutableState<String?>): String? = locationError.value

private fun liveTripScreenIosLambda102Lambda101(
    context: Context, scope: CoroutineScope, permissionPendingAddressQuery: MutableState<String?>, permissionPendingLat: MutableState<Double?>, permissionPendingLng: MutableState<Double?>, permissionPendingSignal: MutableIntState, locationError: MutableState<String?>, locationBusy: MutableState<Boolean>, result: Map<String, Boolean>,
): kotlin.Unit {
    // Continue if any permission was granted now or one is already held.
    val granted = result.values.any { it }
    // The handler stops only when both conditions fail, so denying the dialog still proceeds if
    // the permission is already held. On stop, locationBusy must be cleared here: the request
    // handler set it to true before launching the dialog, and leaving it set would make every
    // later request return at once.
    if (!granted && !MarkLocation.hasPermission(context)) { liveTripScreenIosLambda95(locationBusy, false); liveTripScreenIosLambda98(locationError, "Разрешите геолокацию в настройках телефона."); return kotlin.Unit }
    // The fetch runs in the caller's scope, so this callback returns immediately and the fetch is
    // cancelled together with that scope.
    scope.launch {
        fetchCurrentLocation(context, permissionPendingLat, permissionPendingLng, permissionPendingAddressQuery, permissionPendingSignal, locationError, locationBusy)
    }
    return kotlin.Unit
}

/**
 * longValue reads the timestamp as a primitive without boxing.
 */
private fun liveTripScreenIosLambda105(lastConnectionSeenAt: MutableLongState): Long = lastConnectionSeenAt.longValue

private fun liveTripScreenIosLambda134Lambda129Lambda128Lambda127(
    scope: CoroutineScope, passengerSessionToken: String?, model: SessionViewModel, timedOut: MutableState<Boolean>, manualExpectedDropoffLat: MutableState<Double?>, manualExpectedDropoffLng: MutableState<Double?>,
): kotlin.Unit {
    // The lifecycle is launched and not awaited, so this handler returns before it finishes.
    // model::loadManualSession is passed as a bound reference, and the callbacks write the timeout
    // flag and the expected dropoff coordinates into the screen's state holders.
    scope.launch {
        applyManualSessionLifecycle(passengerSessionToken, 
            ManualSessionLifecycleState(
                loadManualSession = model::loadManualSession,
                setTimeout = { timedOut.value = it },
                setLat = { manualExpectedDropoffLat.value = it },
                setLng = { manualExpectedDropoffLng.value = it },
            ))
    }
    return kotlin.Unit
}

private fun liveTripScreenIosLambda134Lambda133Lambda132Lambda131Lambda130(
    trimmedAddress: String?, preferredLat: Double?, fallbackLat: Double?, preferredLng: Double?, fallbackLng: Double?, context: Context, permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, locationBusy: MutableState<Boolean>, permissionPendingLat: MutableState<Double?>, permissionPendingLng: MutableState<Double?>, permissionPendingSignal: MutableIntState, locationError: MutableState<String?>, permissionPendingAddressQuery: MutableState<String?>,
): kotlin.Unit {
    // While a permission dialog or fetch is in flight, further requests do nothing, including ones
    // that carry an address.
    if (liveTripScreenIosLambda94(locationBusy)) return kotlin.Unit
    if (trimmedAddress != null) {
        // Without any known coordinates a fixed default point is used.
        liveTripScreenIosLambda86(permissionPendingLat, preferredLat ?: fallbackLat ?: 63.432029)
        liveTripScreenIosLambda89(permissionPendingLng, preferredLng ?: fallbackLng ?: 48.709655)
        // The counter is raised after both coordinates are written, so anything keyed on it sees a
        // new value even when the same point is chosen twice. This branch never touches
        // locationBusy or locationError.
        liveTripScreenIosLambda83(permissionPendingSignal, liveTripScreenIosLambda82(permissionPendingSignal) + 1)
        return kotlin.Unit
    }
    // Busy is set before the permission check so that a second request while the system dialog is
    // open is ignored. The same holder is handed to fetchCurrentLocation and used by the
    // permission result handler, which clears it when permission is missing.
    liveTripScreenIosLambda95(locationBusy, true)
    liveTripScreenIosLambda98(locationError, null)
    if (!MarkLocation.hasPermission(context)) {
        // No fetch happens on this path; the flow can continue only once the launcher delivers its
        // result map.
        permissionLauncher.launch(MarkLocation.requiredPermissions())
    } else {
        // Permission is already held, so the location is fetched directly without showing a
        // dialog.
        scope.launch {
            fetchCurrentLocation(context, permissionPendingLat, permissionPendingLng, permissionPendingAddressQuery, permissionPendingSignal, locationError, locationBusy)
        }
    }
    return kotlin.Unit
}
