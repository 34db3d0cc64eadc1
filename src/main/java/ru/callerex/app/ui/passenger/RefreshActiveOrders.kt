/*
 * Reloads the passenger's active orders into Compose state, and skips the network entirely in demo
 * mode.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

/**
 * If the orders array is missing or the call fails, the result is an empty array, so the list is
 * cleared instead of keeping stale entries.
 */
suspend fun refreshActiveOrders(demoMode: String?, session: SessionViewModel, activeOrders: MutableState<JSONArray>) { if (demoMode != null) return; activeOrders.value = runCatching { withContext(Dispatchers.IO) { session.api.activeOrders().optJSONArray("orders") ?: JSONArray() } }.getOrElse { JSONArray() } }

/*
 * Stores the passenger's active orders in shared state, fetched on the IO dispatcher, but only
 * while details are shown and no demo mode is set.
 */
internal suspend fun refreshActiveOrders(
    demoMode: String?,
    showDetails: MutableState<Boolean>,
    session: SessionViewModel,
    activeOrders: MutableState<JSONArray>,
) {
    if (!showDetails.value || demoMode != null) {
        return
    }
    // Any failure stores an empty array, replacing whatever list was there.
    activeOrders.value = runCatching {
        withContext(Dispatchers.IO) { loadActiveOrders(session) }
    }.getOrElse { JSONArray() }
}
