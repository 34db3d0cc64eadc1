/*
 * Returns the active orders array, or an empty array when the response has none.
 */
package ru.callerex.app.ui.passenger

import ru.callerex.app.SessionViewModel
import org.json.JSONArray

internal fun loadActiveOrders(session: SessionViewModel): JSONArray =
    session.api.activeOrders().optJSONArray("orders") ?: JSONArray()
