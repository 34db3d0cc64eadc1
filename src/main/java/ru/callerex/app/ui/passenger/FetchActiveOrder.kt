/*
 * Returns the active-order response object exactly as the session API gives it.
 */
package ru.callerex.app.ui.passenger

import ru.callerex.app.SessionViewModel
import org.json.JSONObject

internal fun fetchActiveOrder(session: SessionViewModel): JSONObject =
    session.api.activeOrder()
