/*
 * Shows the ride picker sheet for the passenger's active orders and connects its two callbacks to
 * shared screen state. On each run it reads the current order list and builds or reuses remembered
 * close and select lambdas. It passes them, with the current order id, to RidePickerSheet.
 * Closing hides the picker and brings back the details view. Selecting hides both and tells the
 * session which order to follow.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

internal class RidePickerContent(
  private val orderId: String?,
  private val session: SessionViewModel,
  private val activeOrders: MutableState<JSONArray>,
  private val showRidePicker: MutableState<Boolean>,
  private val showDetails: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // Reading the state here means a new order list recomposes this content.
    val orders = activeOrders.value

    // The close lambda has no keys, so it is created once and reused on every later
    // recomposition.
    val onClose: () -> Unit = remember {
      {
        showRidePicker.value = false
        showDetails.value = true
      }
    }

    // The select lambda is rebuilt whenever a different session instance arrives, so it always
    // calls the current session.
    val onSelect: (String) -> Unit = remember(session) {
      // Hides both the picker and the details view, then hands the chosen order id to the
      // session.
      { selectedId ->
        showRidePicker.value = false
        showDetails.value = false
        session.passengerOrderId = selectedId
      }
    }

    RidePickerSheet(
      array = orders,
      selectedRideId = orderId.orEmpty(),
      onClose = onClose,
      onPick = onSelect,
    )
  }
}
