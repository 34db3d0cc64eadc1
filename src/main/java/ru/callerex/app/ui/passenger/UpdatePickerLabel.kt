/*
 * Updates the picker label and ready flag from the place snapped at the map center, showing a
 * placeholder during the lookup. The locate hold deadline is rechecked after each suspension, so a
 * hold set in the meantime keeps the label from being overwritten.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel

// Resolves the label under the map center while picking, unless a locate action holds the picker.
internal suspend fun updatePickerLabel(session: SessionViewModel, pickingState: MutableState<String?>, pickerLocateHoldUntilState: MutableState<Long>, seedPointState: MutableState<GeoPoint?>, mapCenterState: MutableState<GeoPoint>, pickerReadyState: MutableState<Boolean>, pickerLabelState: MutableState<String>, districtCodeState: MutableState<String>) {
    if (pickingState.value == null) return
    if (System.currentTimeMillis() < pickerLocateHoldUntilState.value) return
    seedPointState.value?.let { seed ->
        if (seed.distanceToAsDouble(mapCenterState.value) < 40) return
        seedPointState.value = null
    }
    pickerReadyState.value = false
    pickerLabelState.value = "Сдвиньте карту"
    delay(280)
    if (System.currentTimeMillis() < pickerLocateHoldUntilState.value) return
    setDistrictIfNeeded(session, districtCodeState, mapCenterState.value.latitude, mapCenterState.value.longitude)
    try {
        val hit = withContext(Dispatchers.IO) { snapPlaceHit(session, mapCenterState, districtCodeState) }
        if (System.currentTimeMillis() < pickerLocateHoldUntilState.value) return
        // A blank label in the snap result is replaced by fallback text.
        pickerLabelState.value = hit.optString("label").ifBlank { "Точка на карте" }
        pickerReadyState.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (System.currentTimeMillis() < pickerLocateHoldUntilState.value) return
        pickerLabelState.value = "Рядом нет дороги"
        pickerReadyState.value = false
    }
}
