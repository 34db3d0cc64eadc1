package ru.callerex.app.ui.driver

import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/** Позиция авто от сервера. */
private suspend fun fetchDriverLive(session: SessionViewModel): JSONObject? = session.api.driverLive()
