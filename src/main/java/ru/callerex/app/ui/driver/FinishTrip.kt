/*
 * Sends the finish step for the order's id; a null order throws.
 */
package ru.callerex.app.ui.driver

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/** Sends the "finish" step for the given order. */
suspend fun SessionViewModel.finishTrip(order: JSONObject?) {
    api.tripStep(order!!.getString("id"), "finish")
}
