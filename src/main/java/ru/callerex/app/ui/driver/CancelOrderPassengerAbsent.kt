/*
 * Pauses 220 ms, then cancels the order with the passenger-absent reason text; since delay is
 * cancellable, an early cancel prevents the call.
 */
package ru.callerex.app.ui.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun cancelOrderPassengerAbsent(
    session: SessionViewModel,
    order: JSONObject?,
) {
    delay(220L)
    withContext(Dispatchers.IO) {
        // This throws unless order is non-null with a string "id"; only the reason text differs
        // from cancelOrderDriverUnable.
        session.api.cancelOrder(order!!.getString("id"), "Пассажир не выходит")
    }
}
