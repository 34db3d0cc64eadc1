/*
 * Sends the named trip step for the order's string "id" to the API off the main thread.
 */
package ru.callerex.app.ui.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun driverShiftTripStep(session: SessionViewModel, order: JSONObject?, step: String) {
    // The order must be non-null here, or the call throws.
    withContext(Dispatchers.IO) { session.api.tripStep(order!!.getString("id"), step) }
}
