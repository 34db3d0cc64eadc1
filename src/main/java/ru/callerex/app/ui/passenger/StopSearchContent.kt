/*
 * Shows the address search for adding a stop and, once a place is picked, asks the server for a
 * preview of the changed order. It writes its results only to the shared MutableState values
 * passed in, which the enclosing screen reads for the confirm dialog, spinner, preview and error.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal class StopSearchContent(
    private val session: SessionViewModel,
    private val scope: CoroutineScope,
    private val orderId: String,
    private val showStopSearch: MutableState<Boolean>,
    private val stopRemovalRequested: MutableState<Boolean>,
    private val showStopConfirm: MutableState<Boolean>,
    private val stopBusy: MutableState<Boolean>,
    private val stopPreview: MutableState<JSONObject?>,
    private val stopError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        AddressSearch(
            side = "stop",
            currentLabel = "",
            session = session,
            autoFocus = false,
            onDismiss = { showStopSearch.value = false },
            onPicked = { label, lat, lon -> onStopRequested(label, lat, lon) },
        )
    }

    private fun onStopRequested(label: String, lat: Double, lon: Double) {
        // Search closes and the confirm step opens before the request starts, so the dialog shows
        // the busy state while the preview loads.
        showStopSearch.value = false
        stopRemovalRequested.value = false
        showStopConfirm.value = true
        stopBusy.value = true
        scope.launch {
            try {
                val place = JSONObject()
                    .put("label", label)
                    .put("latitude", lat)
                    .put("longitude", lon)
                // Only the network call runs on the IO dispatcher; the state writes after it run
                // back in scope's context.
                val preview = withContext(Dispatchers.IO) {
                    session.api.previewStop(orderId, place)
                }
                stopPreview.value = preview
                stopError.value = null
            } catch (e: Exception) {
                // On failure, any earlier stopPreview is kept and only the message, possibly null,
                // is stored.
                stopError.value = e.message
            } finally {
                // Busy is cleared on success, failure and cancellation alike, so the confirm step
                // cannot stay loading.
                stopBusy.value = false
            }
        }
    }
}
