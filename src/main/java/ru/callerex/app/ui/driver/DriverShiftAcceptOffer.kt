/*
 * Accepts an offer by passing its integer "id" to the API on the IO dispatcher.
 */
package ru.callerex.app.ui.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun driverShiftAcceptOffer(session: SessionViewModel, offer: JSONObject) {
    withContext(Dispatchers.IO) { session.api.acceptOffer(offer.getInt("id")) }
}
