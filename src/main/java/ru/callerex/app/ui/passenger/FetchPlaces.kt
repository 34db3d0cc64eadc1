/*
 * Sends the current query, trimmed of surrounding whitespace, with the district and nearby-point
 * filters to the session's place search and returns its JSON reply as is.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal fun fetchPlaces(
    session: SessionViewModel,
    query: MutableState<String>,
    district: String,
    restrictToDistrict: Boolean,
    nearbyLat: Double?,
    nearbyLon: Double?,
): JSONObject = session.api.searchPlaces(
    query.value.trim(),
    district,
    restrictToDistrict,
    nearbyLat,
    nearbyLon,
)
