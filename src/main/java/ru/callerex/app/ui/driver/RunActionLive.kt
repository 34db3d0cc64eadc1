/*
 * Fetches fresh driver live state from the session API after an action.
 */
package ru.callerex.app.ui.driver

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

private suspend fun runActionLive(session: SessionViewModel): JSONObject = session.api.driverLive()
