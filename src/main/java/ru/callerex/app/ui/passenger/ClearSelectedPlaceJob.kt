/*
 * Hides the selected place card only while a map point is being picked. When pickingState is null,
 * the selection is left as it is.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import ru.callerex.app.ui.map.MarkOrganizationPin

/** В режиме выбора точки на карте убираем карточку места. */
internal class ClearSelectedPlaceJob(
    private val pickingState: MutableState<String?>,
    private val selectedPlaceState: MutableState<MarkOrganizationPin?>,
) {
    suspend operator fun invoke() {
            if (pickingState.value != null) selectedPlaceState.value = null
    }
}
