/*
 * Takes the driver offline through the API, with the call running on the IO dispatcher.
 */
package ru.callerex.app.ui.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

internal suspend fun driverShiftOffline(session: SessionViewModel) {
    withContext(Dispatchers.IO) { session.api.driverOffline() }
}
