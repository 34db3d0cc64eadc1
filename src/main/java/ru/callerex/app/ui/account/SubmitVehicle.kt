/*
 * Submits the driver's vehicle fields on the IO dispatcher and reports the outcome through the
 * notice state, marking the vehicle as under review only when the request succeeds.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

suspend fun submitVehicle(
    session: SessionViewModel,
    vehicleModel: MutableState<String>,
    vehiclePlate: MutableState<String>,
    vehicleYear: MutableState<String>,
    vehicleStatus: MutableState<String>,
    notice: MutableState<String>,
) {
    notice.value =
        runCatching {
            withContext(Dispatchers.IO) {
                submitDriverVehicleRequest(session, vehicleModel, vehiclePlate, vehicleYear)
            }
            // Reached only if the request returned without throwing, so a failed submission leaves
            // vehicleStatus unchanged.
            vehicleStatus.value = "Автомобиль на проверке"
            "Данные отправлены"
        }.getOrElse { it.message ?: "Не удалось отправить" }
}
