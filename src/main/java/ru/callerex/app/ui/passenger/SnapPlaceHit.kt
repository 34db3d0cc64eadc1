/*
 * Snaps the current map center to a place through session.api.snapPlace, passing the district code
 * held in state at call time.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel

internal suspend fun snapPlaceHit(session: SessionViewModel, mapCenterState: MutableState<GeoPoint>, districtCodeState: MutableState<String>): JSONObject =
    session.api.snapPlace(mapCenterState.value.latitude, mapCenterState.value.longitude, districtCodeState.value)
