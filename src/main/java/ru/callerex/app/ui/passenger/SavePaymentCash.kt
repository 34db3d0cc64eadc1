/*
 * Stores cash as the payment method on the IO dispatcher, ignoring any failure.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

private suspend fun savePaymentCash(session: SessionViewModel) {
    runCatching { withContext(Dispatchers.IO) { session.api.savePayment("CASH") } }
}
