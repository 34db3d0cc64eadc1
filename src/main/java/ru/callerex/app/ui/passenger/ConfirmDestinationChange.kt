/*
 * Sends the previewed destination change for the order, then reloads the live order into
 * liveState, with both calls on IO. Any exception stores its message in destinationError, and busy
 * is cleared either way.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal class ConfirmDestinationChange(
    private val session: SessionViewModel,
    private val orderId: String,
    private val preview: JSONObject,
    private val liveState: MutableState<JSONObject?>,
    private val showDestinationConfirm: MutableState<Boolean>,
    private val destinationError: MutableState<String?>,
    private val destinationBusy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                session.api.changeDestination(orderId, preview)
            }
            // Reload the live order so the new destination is shown.
            liveState.value = withContext(Dispatchers.IO) { session.api.orderLive(orderId) }
            // This runs only if both calls succeed, so a failed reload keeps the dialog open even
            // after the change was sent.
            showDestinationConfirm.value = false
        } catch (e: Exception) {
            destinationError.value = e.message
        } finally {
            destinationBusy.value = false
        }
    }
}
