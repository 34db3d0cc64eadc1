/*
 * Shows the ride picker sheet for the passenger's active orders and connects its two callbacks to
 * shared screen state. On each run it reads the current order list and builds or reuses remembered
 * close and select lambdas. It passes them, with the current order id, to RidePickerSheetParity.
 * Closing hides the picker and brings back the details view. Selecting hides both and tells the
 * session which order to follow.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

internal class RidePickerContent(
  private val orderId: String?,
  private val session: SessionViewModel,
  private val activeOrders: MutableState<JSONArray>,
  private val showRidePicker: MutableState<Boolean>,
  private val showDetails: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
  override fun invoke(`$composer`: Composer, `$changed`: Int) {
    sourceInformation(`$composer`,
        "C766@39589L46,767@39672L206,763@39427L474:LiveTripIosParity.kt#y5q5az")
    // The body runs unless the change flags and the composer both allow skipping; when skipping,
    // the output from the last run is kept.
    if (`$changed` and 3 != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(807641947, `$changed`, -1,
            "ru.callerex.app.ui.passenger.LiveTripScreenIos.<anonymous>.<anonymous>.<anonymous> (LiveTripIosParity.kt:763)")
      }

      // Reading the state here means a new order list recomposes this content.
      val orders = activeOrders.value

      `$composer`.startReplaceGroup(2038580658)
      sourceInformation(`$composer`, "CC(remember):LiveTripIosParity.kt#9igjgp")
      // The close lambda has no keys, so it is created once and reused on every later
      // recomposition of this group.
      var onCloseCached = `$composer`.rememberedValue()
      if (onCloseCached === Composer.Empty) {
        val created: () -> Unit = {
          showRidePicker.value = false
          showDetails.value = true
        }
        onCloseCached = created
        `$composer`.updateRememberedValue(created)
      }
      @Suppress("UNCHECKED_CAST")
      val onClose = onCloseCached as () -> Unit
      `$composer`.endReplaceGroup()

      `$composer`.startReplaceGroup(2038583474)
      sourceInformation(`$composer`, "CC(remember):LiveTripIosParity.kt#9igjgp")
      // The select lambda is rebuilt whenever a different session instance arrives, so it always
      // calls the current session.
      val sessionChanged = `$composer`.changedInstance(session)
      var onSelectCached = `$composer`.rememberedValue()
      if (sessionChanged || onSelectCached === Composer.Empty) {
        // Hides both the picker and the details view, then hands the chosen order id to the
        // session.
        val created: (String) -> Unit = { selectedId ->
          showRidePicker.value = false
          showDetails.value = false
          session.setPassengerOrderId(selectedId)
        }
        onSelectCached = created
        `$composer`.updateRememberedValue(created)
      }
      @Suppress("UNCHECKED_CAST")
      val onSelect = onSelectCached as (String) -> Unit
      `$composer`.endReplaceGroup()

      RidePickerSheetParity(
        orders = orders,
        selectedId = orderId,
        onClose = onClose,
        onSelect = onSelect,
        `$composer`, 384)
      if (isTraceInProgress()) {
        traceEventEnd()
      }

    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
