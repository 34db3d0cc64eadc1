/*
 * Reads the current values of three Compose state holders and passes them, in model, plate, year
 * order, to the vehicle submission call; submitVehicle runs it on the IO dispatcher.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import ru.callerex.app.SessionViewModel

internal fun submitDriverVehicleRequest(
    session: SessionViewModel,
    vehicleModel: MutableState<String>,
    vehiclePlate: MutableState<String>,
    vehicleYear: MutableState<String>,
) = session.api.submitDriverVehicle(
    vehicleModel.value,
    vehiclePlate.value,
    vehicleYear.value,
)
