/*
 * Asks the session's API for an order's destination preview; a null place throws before the
 * request is made.
 */
package ru.callerex.app.ui.passenger

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun requestDestinationPreview(
  session: SessionViewModel,
  orderId: String,
  place: JSONObject?,
): JSONObject = session.api.previewDestination(orderId, place!!)
