/*
 * Runs one debounced address search and publishes the outcome through shared state: a hit list, a
 * searching flag and an error message. Short queries clear all three; otherwise the fetch runs on
 * the IO dispatcher and places become PlaceHit hits.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

internal suspend fun runAddressSearch(
    query: MutableState<String>,
    results: MutableState<List<PlaceHit>>,
    searching: MutableState<Boolean>,
    searchError: MutableState<String?>,
    session: SessionViewModel,
    district: String,
    restrictToDistrict: Boolean,
    nearbyLat: Double?,
    nearbyLon: Double?,
) {
    // Length is measured after trimming, so " a " counts as one character and never reaches the
    // network.
    if (query.value.trim().length < 2) {
        results.value = emptyList()
        searching.value = false
        searchError.value = null
        return
    }
    searching.value = true
    // Debounce typing before hitting the API.
    delay(220)
    runCatching {
        withContext(Dispatchers.IO) {
            fetchPlaces(session, query, district, restrictToDistrict, nearbyLat, nearbyLon)
        }
    }.mapCatching { json ->
        val arr = json.optJSONArray("places") ?: JSONArray()
        val hits = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val lat = o.optDouble("latitude", Double.NaN)
            val lon = o.optDouble("longitude", Double.NaN)
            // Missing coordinates default to NaN, so such a place is dropped alone instead of
            // failing the whole list.
            if (!lat.isFinite() || !lon.isFinite()) return@mapNotNull null
            PlaceHit(
                o.optString("label", "Место"),
                o.optString("note").takeIf { it.isNotBlank() },
                lat,
                lon,
                o.optString("kind") == "organization" || o.has("place_id"),
                o.optString("icon").ifBlank { o.optString("kind") }.takeIf { it.isNotBlank() },
            )
        }
        results.value = hits
        searchError.value = null
    }.onFailure { e ->
        // A newer keystroke cancelled this search: the new one owns the shared state.
        if (e is CancellationException) throw e
        searchError.value = e.message
        results.value = emptyList()
    }
    searching.value = false
}
