/*
 * Sends the route's endpoints, labels, stops and car class to session.api.quotePoints and returns
 * its JSON reply unchanged.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun requestRouteQuote(
    session: SessionViewModel,
    oLa: Double,
    oLo: Double,
    dLa: Double,
    dLo: Double,
    originLabel: MutableState<String>,
    destLabel: MutableState<String>,
    stopsForQuote: List<RouteAddress>,
    selectedCarClass: MutableState<String>,
): JSONObject {
    val api = session.api
    // Blank labels are sent as the placeholders "Откуда" and "Куда", so neither label reaches the
    // request empty.
    return api.quotePoints(
        oLa,
        oLo,
        dLa,
        dLo,
        originLabel.value.ifBlank { "Откуда" },
        destLabel.value.ifBlank { "Куда" },
        JSONArray().apply {
            // Stops keep their list order, and an empty list sends an empty array.
            stopsForQuote.forEach { stop ->
                put(
                    JSONObject()
                        .put("label", stop.label)
                        .put("latitude", stop.lat)
                        .put("longitude", stop.lon),
                )
            }
        },
        selectedCarClass.value,
    )
}
