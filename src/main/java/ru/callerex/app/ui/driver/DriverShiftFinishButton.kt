/*
 * Shows a "finish" text button for the driver's current order. A tap first clears confirmFinish,
 * then passes the shared busy, live and error states to runAction together with a
 * suspending block that performs the shift action for this order.
 */
package ru.callerex.app.ui.driver

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

@Composable
fun DriverShiftFinishButton(
    demoMode: String,
    scope: CoroutineScope,
    live: MutableState<JSONObject?>,
    session: SessionViewModel,
    order: JSONObject,
    confirmFinish: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    TextButton(
        onClick = {
            confirmFinish.value = false
            runAction(demoMode, scope, busy, session, live, error) {
                // The block runs finishTrip on Dispatchers.IO, so the blocking call stays off
                // the main thread while the calling coroutine waits for it.
                withContext(Dispatchers.IO) { session.finishTrip(order) }
            }
        },
        content = { androidx.compose.material3.Text("Завершить") },
    )
}
