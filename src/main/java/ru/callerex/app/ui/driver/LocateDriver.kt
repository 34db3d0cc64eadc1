/*
 * Asks for a current location fix and records the outcome in Compose state. A fix updates the last
 * location and bumps an epoch counter; without one, the error message depends on whether location
 * is switched on.
 */
package ru.callerex.app.ui.driver

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.callerex.app.ui.map.MarkLocation

private suspend fun locateDriver(
        context: Context,
        lastLocation: MutableState<Location?>,
        locateEpoch: MutableIntState,
        locationError: MutableState<String?>,
        pendingLocate: MutableState<Boolean>
) {
  val location = MarkLocation.current(context)
  if (location != null) {
    lastLocation.value = location
    // The counter changes on every fix, so observers can react even when the new location equals
    // the previous one.
    locateEpoch.intValue = locateEpoch.intValue + 1
    locationError.value = null
  } else if (!MarkLocation.isLocationEnabled(context)) {
    locationError.value =
            "Включите геолокацию в настройках."
  } else {
    locationError.value =
            "Ждём GPS — выйдите на улицу и нажмите ещё раз."
  }
  // Cleared on every path, so a pending request always ends.
  pendingLocate.value = false
}
