/*
 * Asks the API to share an order and returns its JSON reply; the call runs on the IO dispatcher
 * and exceptions reach the caller.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun shareOrderUrl(
    session: SessionViewModel,
    orderId: String,
): JSONObject = withContext(Dispatchers.IO) {
    session.api.shareOrder(orderId)
}
