/*
 * Outside demo mode, closes the cancel, details and ride-picker UI and clears cancel input, then
 * polls the order's live state once a second while the scope is active. A failed fetch keeps the
 * last snapshot and records only the message.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun CoroutineScope.pollLiveOrder(
    demoMode: String?,
    showCancel: MutableState<Boolean>,
    cancelReason: MutableState<String>,
    cancelError: MutableState<String?>,
    showDetails: MutableState<Boolean>,
    showRidePicker: MutableState<Boolean>,
    session: SessionViewModel,
    orderId: String,
    live: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    if (demoMode != null) {
        return
    }
    // The reset runs once, before the first fetch, not on each poll.
    showCancel.value = false
    cancelReason.value = ""
    cancelError.value = null
    showDetails.value = false
    showRidePicker.value = false
    while (isActive) {
        try {
            live.value = fetchLiveOrder(session, orderId)
            error.value = null
        } catch (e: Exception) {
            error.value = e.message
        }
        // The delay also follows a failure, so errors retry at the same one-second pace.
        delay(1_000)
    }
}
