/*
 * Fetches payment data on the IO dispatcher and reads its "data" object, with any exception
 * absorbed by runCatching.
 */
package ru.callerex.app.ui.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

suspend fun loadPaymentData(session: SessionViewModel) {
    runCatching {
        withContext(Dispatchers.IO) {
            session.api.accountSettings().getJSONObject("data")
        }
    }
}
