/*
 * Shows the destination address search for an order and, when a place is picked, asks the server
 * for a preview of the change. It reports everything through MutableState values the caller owns.
 * Picking hides the search and opens the confirm step with busy set. The preview or the error is
 * then filled in, and busy is cleared.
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

internal class DestinationAnimatedContent(
    private val session: SessionViewModel,
    private val scope: CoroutineScope,
    private val orderId: String,
    private val showDestination: MutableState<Boolean>,
    private val showDestinationConfirm: MutableState<Boolean>,
    private val destinationBusy: MutableState<Boolean>,
    private val destinationPreview: MutableState<JSONObject?>,
    private val destinationError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(entering: AnimatedVisibilityScope) {
        // Closing the search asks for no preview.
        AddressSearch(
            side = "destination",
            currentLabel = "",
            session = session,
            onDismiss = { showDestination.value = false },
            onPicked = { label, lat, lon ->
                showDestination.value = false
                showDestinationConfirm.value = true
                destinationBusy.value = true
                scope.launch {
                    try {
                        val body = JSONObject().put("label", label).put("latitude", lat).put("longitude", lon)
                        // The preview request runs on the IO dispatcher so the network call stays
                        // off the caller's thread, and its result is written back on the scope's
                        // own context.
                        val preview = withContext(Dispatchers.IO) { requestDestinationPreview(session, orderId, body) }
                        destinationPreview.value = preview
                        // The error is cleared only on success, so after a failure the previous
                        // preview value is kept.
                        destinationError.value = null
                    } catch (e: Exception) {
                        destinationError.value = e.message
                    } finally {
                        // The busy flag resets whether the request succeeded or threw, so the
                        // confirm step never stays stuck loading.
                        destinationBusy.value = false
                    }
                }
            },
        )
    }
}
