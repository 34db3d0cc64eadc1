/*
 * Submits the current score as a rating for an order, then fetches the active orders and points
 * the session at another one. Both network calls run on the IO dispatcher while busy stays true.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

internal suspend fun rateAndOpenNextOrder(
    session: SessionViewModel,
    orderId: String,
    busy: MutableState<Boolean>,
    score: MutableIntState,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            session.api.rateOrder(orderId, score.intValue)
        }
        val remaining: JSONArray? = withContext(Dispatchers.IO) {
            session.api.activeOrders().optJSONArray("orders")
        }
        // Switch to the first active order other than the one just finished
        val ids = (0 until (remaining?.length() ?: 0)).mapNotNull {
            remaining?.optJSONObject(it)?.optString("id")
        }
        // If the active ids are "A" and "B" and orderId is "A", this picks "B"; with no other
        // order, null is passed.
        session.passengerOrderId = ids.firstOrNull { it != orderId }
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Cleared in finally, so a failed rating or fetch still releases busy after the error is
        // recorded.
        busy.value = false
    }
}
