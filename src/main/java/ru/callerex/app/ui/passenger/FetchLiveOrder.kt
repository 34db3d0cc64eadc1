/*
 * Fetches one order's live snapshot on the IO dispatcher; API exceptions propagate to the caller.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun fetchLiveOrder(session: SessionViewModel, orderId: String): JSONObject {
    return withContext(Dispatchers.IO) { session.api.orderLive(orderId) }
}
