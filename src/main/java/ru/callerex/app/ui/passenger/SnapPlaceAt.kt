/*
 * Snaps a location fix's coordinates to a place through session.api.snapPlace, using the current
 * district code.
 */
package ru.callerex.app.ui.passenger

import android.location.Location
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun snapPlaceAt(session: SessionViewModel, fix: Location, districtCodeState: MutableState<String>): JSONObject =
    session.api.snapPlace(fix.latitude, fix.longitude, districtCodeState.value)
