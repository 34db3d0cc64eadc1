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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // Both values are read here, so a change to the selection or to the busy state recomposes
    // this content.
    val selected = selectedPayment.value
    val isBusy = busy.value

    // Created once; it only writes the chosen method into the shared selection.
    val onSelect: (String) -> Unit = remember {
      { method ->
        selectedPayment.value = method
      }
    }

    // The confirm lambda captures demoMode, scope, session and orderId directly, so it is
    // rebuilt whenever any of them changes. The mutable states are read when it is called and
    // need no key.
    val onConfirm: () -> Unit = remember(demoMode, scope, session, orderId) {
      {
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
    }

    val onClose: () -> Unit = remember {
      {
        showPayment.value = false
      }
    }

    PaymentSheet(
      selected = selected,
      onSelect = onSelect,
      onSave = onConfirm,
      onDismiss = onClose,
      isSaving = isBusy,
    )
  }
}
