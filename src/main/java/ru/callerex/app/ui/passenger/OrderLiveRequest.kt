/*
 * Fetches the live state of one order from the server as JSON, suspending until the API call
 * returns.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

private class OrderLiveRequest(
    private val session: SessionViewModel,
    private val orderId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): JSONObject = session.api.orderLive(orderId)
}
