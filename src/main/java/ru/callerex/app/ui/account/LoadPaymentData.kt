/*
 * Fetches payment data on the IO dispatcher and returns its "data" object, with any exception
 * absorbed by runCatching into the returned failure.
 */
package ru.callerex.app.ui.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

suspend fun loadPaymentData(session: SessionViewModel): Result<JSONObject> =
    runCatching {
        withContext(Dispatchers.IO) {
            session.api.accountSettings().getJSONObject("data")
        }
    }
