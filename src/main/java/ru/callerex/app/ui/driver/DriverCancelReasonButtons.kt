/*
 * Renders the two outcomes a driver can pick after asking to cancel: client no-show and plain
 * order cancellation. Each button gets its action from the session and current order, then passes
 * it to runAction with the demo mode, scope and shared busy, live and error states.
 */
package ru.callerex.app.ui.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/**
 * Every state is passed in, so the caller owns these flags and sees whatever runAction writes to
 * them.
 */
@Composable
internal fun DriverCancelReasonButtons(
        demoMode: String,
        scope: CoroutineScope,
        liveState: MutableState<JSONObject?>,
        session: SessionViewModel,
        order: JSONObject?,
        confirmCancelState: MutableState<Boolean>,
        busyState: MutableState<Boolean>,
        errorState: MutableState<String?>
) {
  Column {
    // Each choice closes the cancel confirmation before running its action.
    TextButton(
            onClick = {
              confirmCancelState.value = false
              val action: suspend () -> Unit = { cancelOrderPassengerAbsent(session, order) }
              runAction(
                      demoMode, scope, busyState, session, liveState, errorState,
                      action,
              )
            }
    ) {
      Text(text = "Клиент не вышел")
    }

    // Same flow as the no-show button; only the chosen action differs.
    TextButton(
            onClick = {
              confirmCancelState.value = false
              val action: suspend () -> Unit = { cancelOrderDriverUnable(session, order) }
              runAction(
                      demoMode, scope, busyState, session, liveState, errorState,
                      action,
              )
            }
    ) {
      Text(text = "Отменить заказ")
    }
  }
}
