/*
 * Resolves the driver's position for the shift screen. It takes a live fix from MarkLocation or a
 * recent cached one, then writes the fix or a matching error message into shared Compose state.
 * Last, it clears the pending flag and refreshes the live data.
 */
package ru.callerex.app.ui.driver

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MarkLocation

internal suspend fun driverShiftLocate(
    context: Context,
    lastLocation: MutableState<Location?>,
    locateEpoch: MutableIntState,
    locationError: MutableState<String?>,
    pendingLocate: MutableState<Boolean>,
    demoMode: String,
    scope: CoroutineScope,
    session: SessionViewModel,
    live: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    // Fall back to the last known fix only if it is at most 90 seconds old.
    val fresh = MarkLocation.current(context) ?: lastLocation.value?.takeIf {
        // A time of zero means the fix has no timestamp. The 0..90000 range also rejects fixes
        // dated in the future. For example, a fix taken 30 s ago gives 30000 and is accepted.
        it.time > 0L && System.currentTimeMillis() - it.time in 0L..90000L
    }
    if (fresh != null) {
        lastLocation.value = fresh
        // The epoch rises only when a fix is found, so a failed attempt leaves it unchanged.
        locateEpoch.intValue = locateEpoch.intValue + 1
        locationError.value = null
    } else if (!MarkLocation.isLocationEnabled(context)) {
        locationError.value = "Включите геолокацию в настройках."
    } else {
        locationError.value = "Ждём GPS — выйдите на улицу и нажмите ещё раз."
    }
    // The pending flag is cleared on every branch, and refresh runs whether or not a fix was
    // found.
    pendingLocate.value = false
    runAction(demoMode, scope, mutableStateOf(false), session, live, error) {}
}
