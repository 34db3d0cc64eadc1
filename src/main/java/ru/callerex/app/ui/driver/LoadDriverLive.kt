/*
 * Fetches the driver's live state as JSON from the session API.
 */
package ru.callerex.app.ui.driver

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun loadDriverLive(session: SessionViewModel): JSONObject = session.api.driverLive()
