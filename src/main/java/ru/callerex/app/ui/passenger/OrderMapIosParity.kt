/*
 * Two private helpers for route entry. One runs a callback after a fixed 280 ms pause. The other
 * packs the origin, the destination and any intermediate addresses into the arguments of
 * session.api.quotePoints and returns the JSONObject that call yields.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

// Завершение ввода адреса с паузой, пока убирается клавиатура.
private suspend fun finishAfterKeyboard(action: () -> Unit) {
    // Suspends, so the caller must be inside a coroutine. If the coroutine is cancelled during the
    // delay, the action never runs.
    delay(280)
    action()
}

// Запрос цены по точкам маршрута: промежуточные адреса уходят массивом label/latitude/longitude.
private fun quotePointsRequest(
    session: SessionViewModel,
    oLa: Double,
    oLo: Double,
    dLa: Double,
    dLo: Double,
    originLabel: String,
    destLabel: String,
    routeAddresses: List<RouteAddressParity>,
    carClass: String,
): JSONObject {
    // The array keeps the order of routeAddresses. An empty list still produces an empty array,
    // which is passed on unchanged.
    val addrArr = JSONArray().also { a ->
        routeAddresses.forEach { c ->
            a.put(
                JSONObject()
                    .put("label", c.label)
                    .put("latitude", c.lat)
                    .put("longitude", c.lon)
            )
        }
    }
    return session.api.quotePoints(
        oLa, oLo, dLa, dLo,
        originLabel,
        destLabel,
        addrArr,
        carClass,
    )
}
