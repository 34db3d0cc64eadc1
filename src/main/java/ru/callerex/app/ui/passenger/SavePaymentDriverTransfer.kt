/*
 * Stores driver transfer as the payment method off the main thread; runCatching drops any error,
 * so callers get no signal.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

private suspend fun savePaymentDriverTransfer(session: SessionViewModel) {
    runCatching { withContext(Dispatchers.IO) { session.api.savePayment("DRIVER_TRANSFER") } }
}
