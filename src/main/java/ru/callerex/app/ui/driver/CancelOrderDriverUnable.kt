/*
 * Waits 220 ms, then cancels the order on the IO dispatcher with a fixed reason; cancelling the
 * caller during the wait skips the request.
 */
package ru.callerex.app.ui.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun cancelOrderDriverUnable(
    session: SessionViewModel,
    order: JSONObject?,
) {
    delay(220L)
    withContext(Dispatchers.IO) {
        // order must be non-null and have a string "id", or !! or getString throws before any
        // request is sent.
        session.api.cancelOrder(order!!.getString("id"), "Не могу выполнить заказ")
    }
}
