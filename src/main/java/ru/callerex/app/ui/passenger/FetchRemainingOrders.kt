/*
 * Fetches the list of active orders from the API.
 */
package ru.callerex.app.ui.passenger

import org.json.JSONArray
import ru.callerex.app.SessionViewModel

/**
 * Returns null when the reply has no orders array, whereas refreshActiveOrders substitutes an
 * empty one.
 */
suspend fun fetchRemainingOrders(session: SessionViewModel): JSONArray? = session.api.activeOrders().optJSONArray("orders")
