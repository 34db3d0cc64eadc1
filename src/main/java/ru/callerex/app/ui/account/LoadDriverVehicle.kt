/*
 * Returns the driver vehicle response from the API unchanged, on the caller's thread.
 */
package ru.callerex.app.ui.account

import ru.callerex.app.SessionViewModel

internal fun loadDriverVehicle(session: SessionViewModel) = session.api.driverVehicle()
