/*
 * Fetches one order's live JSON through the session API, on the caller's dispatcher.
 */
package ru.callerex.app.ui.passenger

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

private suspend fun fetchLiveOrder(session: SessionViewModel, orderId: String): JSONObject =
    session.api.orderLive(orderId)
