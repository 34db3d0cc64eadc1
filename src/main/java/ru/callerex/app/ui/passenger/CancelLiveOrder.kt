/*
 * Cancels an order on the IO dispatcher and then clears the session's passenger order id,
 * reporting any failure through the error state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

internal suspend fun cancelLiveOrder(
    session: SessionViewModel,
    orderId: String,
    error: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) {
            session.api.cancelOrder(orderId)
        }
        // Only reached when the cancel call returned, so a failed cancel keeps the order id in
        // place.
        session.passengerOrderId = null
    } catch (e: Exception) {
        error.value = e.message
    }
}
