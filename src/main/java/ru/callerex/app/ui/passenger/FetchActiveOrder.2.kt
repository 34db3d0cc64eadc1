/*
 * Returns the session API's active order as JSON, or null when none comes back.
 */
package ru.callerex.app.ui.passenger

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

private suspend fun fetchActiveOrder(session: SessionViewModel): JSONObject? =
    session.api.activeOrder()
