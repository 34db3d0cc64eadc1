/*
 * Stores the passenger's active orders in shared state, fetched on the IO dispatcher, but only
 * while details are shown and no demo mode is set.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

internal suspend fun refreshActiveOrders(
    demoMode: String?,
    showDetails: MutableState<Boolean>,
    session: SessionViewModel,
    activeOrders: MutableState<JSONArray?>,
) {
    if (!showDetails.value || demoMode != null) {
        return
    }
    // Any failure stores an empty array, replacing whatever list was there.
    activeOrders.value = runCatching {
        withContext(Dispatchers.IO) { session.api.passengerActiveOrders() }
    }.getOrElse { JSONArray() }
}
