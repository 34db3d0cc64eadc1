/*
 * Fetches a stop preview for an order on the IO dispatcher and writes the result or the error
 * message into caller-owned state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun loadStopPreview(
    session: SessionViewModel,
    orderId: String,
    stopPreview: MutableState<JSONObject?>,
    stopError: MutableState<String?>,
    stopBusy: MutableState<Boolean>,
) {
    try {
        stopPreview.value = withContext(Dispatchers.IO) {
            session.api.previewStop(orderId, null)
        }
    } catch (e: Exception) {
        // On failure the previous preview value stays as it was.
        stopError.value = e.message
    } finally {
        // stopBusy is only cleared here and never raised, so the caller sets it before calling.
        stopBusy.value = false
    }
}
