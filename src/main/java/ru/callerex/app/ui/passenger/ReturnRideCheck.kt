/*
 * Looks up the passenger's active orders. It opens the ride when there is exactly one and offers a
 * choice when there are several. Otherwise it falls back to the order id stored in the session.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.callerex.app.SessionViewModel

/** Возврат к активной поездке: одна — открыть её, несколько — показать выбор. */
internal class ReturnRideCheck(
    private val onReturnRide: (String) -> Unit,
    private val session: SessionViewModel,
    private val openRides: MutableState<JSONArray>,
    private val showRidePicker: MutableState<Boolean>,
) {
    suspend fun check() {
        openRides.value =
            runCatching {
                // The request runs on the IO dispatcher; any failure keeps the previous list
                // instead of clearing it.
                withContext(Dispatchers.IO) {
                    // A response without an orders array counts as empty.
                    session.api.activeOrders().optJSONArray("orders") ?: JSONArray()
                }
            }.getOrElse { if (it is CancellationException) throw it else openRides.value }
        when {
            openRides.value.length() == 1 -> onReturnRide(openRides.value.optJSONObject(0).optString("id"))
            openRides.value.length() > 1 -> showRidePicker.value = true
            else -> session.passengerOrderId?.let { onReturnRide(it) }
        }
    }
}
