/*
 * Sends an order cancellation using the reason currently held in Compose state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/**
 * The reason is read at call time, and the server's JSON reply is returned unchanged.
 */
suspend fun cancelOrderRequest(session: SessionViewModel, orderId: String, cancelReason: MutableState<String>): JSONObject = session.api.cancelOrder(orderId, cancelReason.value)
