/*
 * Renders the live-trip sheet for one order by reading trip values and shared Compose state,
 * deriving display text, and building the callbacks that TripDetailsSheet invokes. The state
 * holders belong to the caller. Most callbacks only reset or raise these flags, so the caller's
 * state decides which dialog appears next. Stop removal and the bottom action start coroutines on
 * the supplied scope and hand over their state holders so the suspending work can report back.
 * Demo mode turns dialing and sending into toasts.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/**
 * Callers construct it and invoke it like a composable. Every state it writes belongs to the
 * caller, so an instance holds no state of its own.
 */
internal class LiveTripDetailsSheet(
    private val driver: JSONObject?,
    private val carSkin: String?,
    private val pickupText: String?,
    private val destinationText: String?,
    private val via: JSONObject?,
    private val routeStops: JSONArray?,
    private val routeStopIndex: Int,
    private val viaReached: Boolean,
    private val status: String?,
    private val scope: CoroutineScope,
    private val session: SessionViewModel,
    private val orderId: String,
    private val isTerminal: Boolean,
    private val demoMode: String?,
    private val context: Context,
    private val live: MutableState<JSONObject?>,
    private val selectedPayment: MutableState<String>,
    private val activeOrders: MutableState<JSONArray>,
    private val showDetails: MutableState<Boolean>,
    private val showRidePicker: MutableState<Boolean>,
    private val destinationPreview: MutableState<JSONObject?>,
    private val destinationError: MutableState<String?>,
    private val showDestination: MutableState<Boolean>,
    private val stopPreview: MutableState<JSONObject?>,
    private val stopError: MutableState<String?>,
    private val stopRemovalRequested: MutableState<Boolean>,
    private val showStopSearch: MutableState<Boolean>,
    private val showStopConfirm: MutableState<Boolean>,
    private val stopBusy: MutableState<Boolean>,
    private val showPayment: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val showSupport: MutableState<Boolean>,
    private val cancelError: MutableState<String?>,
    private val showCancel: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            // A missing live object or a missing key both give an empty string, so the sheet never
            // receives null here.
            val comment = live.value?.optString("pickup_comment").orEmpty()
            // Only the exact value DRIVER_TRANSFER picks the transfer label. Null or any other
            // method falls back to the cash label.
            val paymentText = if (selectedPayment.value == "DRIVER_TRANSFER") "Перевод водителю" else "Наличные"
            val fare = live.value?.optString("fare").orEmpty()
            // An empty array gives zero, which leaves the range below empty and makes
            // hasOtherOrder false.
            val activeCount = activeOrders.value.length()
            // True when at least one active order differs from the current one
            val hasOtherOrder = (0 until activeCount).any { index ->
                activeOrders.value.optJSONObject(index)?.optString("id") != orderId
            }
            // A null or different status compares false.
            val isInProgress = status == "IN_PROGRESS"
            // Unkeyed remember keeps one lambda across recompositions, so the sheet gets stable
            // callbacks.
            val onOpenRidePicker = remember { {
                showDetails.value = false
                showRidePicker.value = true
            } }
            // Clearing the old preview and error first stops the destination dialog from opening
            // with a result from an earlier attempt.
            val onDestinationEdit = remember { {
                destinationPreview.value = null
                destinationError.value = null
                showDestination.value = true
            } }
            // Setting removal mode to false marks the search as adding a stop. The removal path
            // below sets it to true.
            val onStopRequest = remember { {
                stopPreview.value = null
                stopError.value = null
                stopRemovalRequested.value = false
                showStopSearch.value = true
            } }
            // Keyed on orderId and the other captured values, so a new order rebuilds the lambda.
            // The busy flag is raised before the coroutine starts, and loadStopPreview receives
            // the same holders to update.
            val onStopRemove: () -> Unit = remember(scope, session, orderId) { {
                stopPreview.value = null
                stopError.value = null
                stopRemovalRequested.value = true
                showStopConfirm.value = true
                stopBusy.value = true
                scope.launch { loadStopPreview(session, orderId, stopPreview, stopError, stopBusy) }
            } }
            // Taps do nothing once the order is terminal. The isTerminal key rebuilds the lambda
            // when that value flips.
            val onPaymentEdit = remember(isTerminal) { { if (!isTerminal) showPayment.value = true } }
            // A null driver or a blank phone does nothing. For example, phone 123 becomes tel:123,
            // and ACTION_DIAL only opens the dialer with the number filled in.
            val onCall: () -> Unit = remember(demoMode, context, driver) { {
                when {
                    demoMode != null -> Toast.makeText(context, "Звонок отключён в демо", Toast.LENGTH_SHORT).show()
                    else -> driver?.optString("phone")?.takeIf { it.isNotBlank() }?.let { phone ->
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                    }
                }
            } }
            // Passed to the sheet as onShare. Outside demo mode it launches
            // shareTripLink with error as its holder.
            val onShare: () -> Unit = remember(demoMode, scope, session, orderId, context) { {
                when {
                    demoMode != null -> Toast.makeText(context, "Отправка отключена в демо", Toast.LENGTH_SHORT).show()
                    else -> scope.launch { shareTripLink(context, session, orderId, error) }
                }
            } }
            val onSupportRequested = remember { { showSupport.value = true } }
            // Clears any earlier cancel error before raising the cancel dialog.
            val onCancelRequested = remember { {
                cancelError.value = null
                showCancel.value = true
            } }
            val onSheetDismiss = remember { { showDetails.value = false } }
            // The sheet height is 81% of the screen height, so an 800 dp screen gives 648 dp. The
            // cancel row shows only while the order is not terminal. The second button leads to
            // the ride picker while another order is active and shows how many are.
            TripDetailsSheet(
                driver = driver,
                skin = carSkin.orEmpty(),
                startLabel = pickupText.orEmpty(),
                destinationLabel = destinationText.orEmpty(),
                via = via,
                stops = routeStops ?: JSONArray(),
                currentStop = routeStopIndex,
                viaReached = viaReached,
                pickupComment = comment,
                paymentLabel = paymentText,
                fare = fare,
                activeOrderCount = activeCount,
                hasOtherOrders = hasOtherOrder,
                onOpenRidePicker = onOpenRidePicker,
                canEditRoute = isInProgress,
                onEditDestination = onDestinationEdit,
                onAddStop = onStopRequest,
                onRemoveStop = onStopRemove,
                onEditPayment = onPaymentEdit,
                onCallDriver = onCall,
                onShare = onShare,
                onSupport = onSupportRequested,
                onCancelTrip = onCancelRequested,
                onClose = onSheetDismiss,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height((LocalConfiguration.current.screenHeightDp * 0.81f).dp),
                dangerVisible = !isTerminal,
            )
        }
    }
}
