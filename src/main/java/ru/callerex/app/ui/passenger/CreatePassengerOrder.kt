/*
 * Places an order for the chosen quote with the selected payment method and records the new order
 * id in the session, reporting failure through the caller's error state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun createPassengerOrder(
    session: SessionViewModel,
    error: MutableState<String?>,
    q: JSONObject,
    paymentCash: MutableState<Boolean>,
) {
    // Cleared first so that an earlier failure does not linger over a retry.
    error.value = null
    try {
        val order = withContext(Dispatchers.IO) {
            session.api.createOrder(
                q.getString("id"),
                if (paymentCash.value) "CASH" else "DRIVER_TRANSFER",
            )
        }
        session.passengerOrderId = order.getString("id")
    } catch (e: Exception) {
        error.value = e.message
    }
}
