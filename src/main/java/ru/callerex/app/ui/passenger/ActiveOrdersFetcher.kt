/*
 * Returns the "orders" array from the session API's active-orders reply, or an empty array when
 * that field is absent.
 */
package ru.callerex.app.ui.passenger

import org.json.JSONArray
import ru.callerex.app.SessionViewModel

/** Активные заказы пассажира как JSONArray (пустой, если поля "orders" нет). */
internal class ActiveOrdersFetcher(private val session: SessionViewModel) {
    suspend fun fetch(): JSONArray = session.api.activeOrders().optJSONArray("orders") ?: JSONArray()
}
