/*
 * Shows the payment method sheet inside a column and connects it to shared state for the selected
 * method, a busy flag, sheet visibility and an error message. Choosing a method only updates the
 * selection. Confirming closes the sheet in demo mode, or else sends the selection to the server
 * on a coroutine and sets busy for the length of the call. Closing hides the sheet without saving.
 * All three callbacks are remembered across recompositions, and only the confirm callback is
 * rebuilt when its captured inputs change.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

internal class PaymentSheetContent(
  private val demoMode: String?,
  private val scope: CoroutineScope,
  private val session: SessionViewModel,
  private val orderId: String,
  private val selectedPayment: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val showPayment: MutableState<Boolean>,
  private val error: MutableState<String?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(
    columnScope: ColumnScope, `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`,
        "C781@40177L24,783@40281L494,782@40231L23,779@40086L733:LiveTripIosParity.kt#y5q5az")
    if (`$changed` and 17 != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(208597800, `$changed`, -1,
            "ru.callerex.app.ui.passenger.LiveTripScreenIos.<anonymous> (LiveTripIosParity.kt:779)")
      }

      // Both values are read here, so a change to the selection or to the busy state recomposes
      // this content.
      val selected = selectedPayment.value
      val isBusy = busy.value

      `$composer`.startReplaceGroup(1233544094)
      sourceInformation(`$composer`, "CC(remember):LiveTripIosParity.kt#9igjgp")
      var onSelectCached = `$composer`.rememberedValue()
      // Created once; it only writes the chosen method into the shared selection.
      if (onSelectCached === Composer.Empty) {
        val created: (String) -> Unit = { method ->
          selectedPayment.value = method
        }
        onSelectCached = created
        `$composer`.updateRememberedValue(created)
      }
      @Suppress("UNCHECKED_CAST")
      val onSelect = onSelectCached as (String) -> Unit
      `$composer`.endReplaceGroup()

      `$composer`.startReplaceGroup(1233547892)
      sourceInformation(`$composer`, "CC(remember):LiveTripIosParity.kt#9igjgp")
      // The confirm lambda captures demoMode, scope, session and orderId directly, so it is
      // rebuilt whenever any of them changes. The mutable states are read when it is called and
      // need no key.
      val confirmChanged = `$composer`.changed(demoMode) or `$composer`.changedInstance(scope) or
          `$composer`.changedInstance(session) or `$composer`.changed(orderId)
      var onConfirmCached = `$composer`.rememberedValue()
      if (confirmChanged || onConfirmCached === Composer.Empty) {
        val created: () -> Unit = {
          if (demoMode != null) {
            // In demo mode the sheet is just closed without contacting the server
            showPayment.value = false
          } else {
            scope.launch {
              // Busy is set before the network call so the sheet can show progress. The finally
              // block clears it after both success and failure.
              busy.value = true
              try {
                withContext(Dispatchers.IO) {
                  // Reads selectedPayment when the call runs, so the latest choice is sent even if
                  // the lambda was built earlier.
                  session.api.updateOrderPayment(orderId, selectedPayment.value)
                }
                // The sheet closes only after the server call returns without throwing.
                showPayment.value = false
              } catch (e: Exception) {
                // On failure the sheet stays open and the exception message is stored for display;
                // the message may be null.
                error.value = e.message
              } finally {
                busy.value = false
              }
            }
          }
        }
        onConfirmCached = created
        `$composer`.updateRememberedValue(created)
      }
      @Suppress("UNCHECKED_CAST")
      val onConfirm = onConfirmCached as () -> Unit
      `$composer`.endReplaceGroup()

      `$composer`.startReplaceGroup(1233545821)
      sourceInformation(`$composer`, "CC(remember):LiveTripIosParity.kt#9igjgp")
      var onCloseCached = `$composer`.rememberedValue()
      if (onCloseCached === Composer.Empty) {
        val created: () -> Unit = {
          showPayment.value = false
        }
        onCloseCached = created
        `$composer`.updateRememberedValue(created)
      }
      @Suppress("UNCHECKED_CAST")
      val onClose = onCloseCached as () -> Unit
      `$composer`.endReplaceGroup()

      PaymentSheetParity(
        selected = selected,
        onSelect = onSelect,
        onConfirm = onConfirm,
        onClose = onClose,
        isBusy = isBusy,
        `$composer`, 3120)
      if (isTraceInProgress()) {
        traceEventEnd()
      }

    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
