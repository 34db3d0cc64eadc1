/*
 * Passes the endpoints, the current label and car-class values, and the stops to
 * session.api.quotePoints. The stops are sent as a JSON array of label, latitude and longitude
 * objects, in list order.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun fetchQuote(
    session: SessionViewModel,
    oLa: Double,
    oLo: Double,
    dLa: Double,
    dLo: Double,
    originLabel: MutableState<String>,
    destLabel: MutableState<String>,
    allStops: List<RouteAddress>,
    selectedCarClass: MutableState<String>
): JSONObject = session.api.quotePoints(
    oLa, oLo, dLa, dLo,
    originLabel.value,
    destLabel.value,
    JSONArray().apply {
        allStops.forEach { s -> put(JSONObject().put("label", s.label).put("latitude", s.lat).put("longitude", s.lon)) }
    },
    selectedCarClass.value
)
