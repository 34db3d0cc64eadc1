/*
 * Saves CASH as the payment method. payCash runs that save on the IO dispatcher and drops both its
 * result and any exception.
 */
package ru.callerex.app.ui.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

internal fun savePaymentCash(session: SessionViewModel) =
    session.api.savePayment("CASH")

internal suspend fun payCash(session: SessionViewModel) {
    runCatching { withContext(Dispatchers.IO) { savePaymentCash(session) } }
}
