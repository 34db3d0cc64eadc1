/*
 * Sends a previously fetched stop preview to the server to change the order's stop, returning the
 * server's JSON reply.
 */
package ru.callerex.app.ui.passenger

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal class ChangeStopRequest(
    private val session: SessionViewModel,
    private val orderId: String,
    private val preview: JSONObject,
) {
    suspend operator fun invoke(scope: CoroutineScope): JSONObject = session.api.changeStop(orderId, preview)
}
