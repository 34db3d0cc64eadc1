/*
 * Sends a score for an order, records which score was sent, then reloads the order's live JSON so
 * the screen shows the result; busy marks the request and error holds any failure.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun submitRating(
    busy: MutableState<Boolean>,
    session: SessionViewModel,
    orderId: String,
    score: MutableState<Int>,
    submittedScore: MutableState<Int?>,
    live: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            session.api.rateOrder(orderId, score.value)
        }
        // Set before the reload, so a failed reload still shows this score as submitted.
        submittedScore.value = score.value
        val order = withContext(Dispatchers.IO) {
            session.api.orderLive(orderId)
        }
        live.value = order
        // Cleared only once both calls succeed.
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on success and failure alike.
        busy.value = false
    }
}
