/*
 * Refreshes an existing quote for the current origin and destination by calling requestRouteQuote
 * on the IO dispatcher. The result is stored into Compose state only when its car_class still matches the
 * selected class.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

// Re-requests the quote for the current route; a result for another car class is ignored.
internal suspend fun refreshQuote(session: SessionViewModel, quoteState: MutableState<JSONObject?>, originLatState: MutableState<Double?>, originLonState: MutableState<Double?>, destLatState: MutableState<Double?>, destLonState: MutableState<Double?>, routeAddressesState: MutableState<List<RouteAddress>>, destLabelState: MutableState<String>, originLabelState: MutableState<String>, selectedCarClassState: MutableState<String>, errorState: MutableState<String?>) {
    if (quoteState.value == null) return
    val oLat = originLatState.value ?: return
    val oLon = originLonState.value ?: return
    val dLat = destLatState.value ?: return
    val dLon = destLonState.value ?: return
    // With no stored route addresses, the chain falls back to a single stop built from the
    // destination label and coordinates.
    val chain = routeAddressesState.value.ifEmpty { listOf(RouteAddress(destLabelState.value, dLat, dLon)) }
    try {
        val q = withContext(Dispatchers.IO) { requestRouteQuote(session, oLat, oLon, dLat, dLon, originLabelState, destLabelState, chain, selectedCarClassState) }
        // The selection may change during the fetch, and a result for another class leaves both
        // quote and error untouched.
        if (q.optString("car_class") == selectedCarClassState.value) {
            quoteState.value = q
            errorState.value = null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorState.value = e.message
    }
}
