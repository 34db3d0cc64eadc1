/*
 * The stops sheet's gestures and its close. A drag on the sheet moves it down; let go past the
 * drag limit it closes, short of it it eases back. A drag on a stop's handle moves that stop: on
 * release it goes as many places up or down as whole row steps were dragged, and the destination
 * and the quote follow the new order as they do after a removal.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Closes the stops sheet; the drag offset is reset so the sheet opens at its place next time. */
internal fun dismissStopsSheet(showStopsSheet: MutableState<Boolean>, stopsSheetDragY: MutableState<Float>) {
    showStopsSheet.value = false
    stopsSheetDragY.value = 0f
}

internal suspend fun PointerInputScope.handleStopsSheetDrag(
    dismissThresholdPx: Float,
    scope: CoroutineScope,
    showStopsSheet: MutableState<Boolean>,
    stopsSheetDragY: MutableState<Float>,
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (stopsSheetDragY.value > dismissThresholdPx) {
                dismissStopsSheet(showStopsSheet, stopsSheetDragY)
            } else {
                scope.launch { animateStopsSheetOut(stopsSheetDragY) }
            }
        },
        onDragCancel = { scope.launch { animateStopsSheetOut(stopsSheetDragY) } },
        onVerticalDrag = { change, dragAmount ->
            // Clamped at zero, so the sheet is never lifted above its place.
            stopsSheetDragY.value = (stopsSheetDragY.value + dragAmount).coerceAtLeast(0f)
            change.consume()
        },
    )
}

internal suspend fun PointerInputScope.stopReorderDrag(
    i: Int,
    draggedStopIndex: MutableIntState,
    stopReorderDragY: MutableState<Float>,
    reorderRowStepPx: Float,
    routeAddresses: MutableState<List<RouteAddress>>,
    destLabel: MutableState<String>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    quote: MutableState<JSONObject?>,
) {
    detectVerticalDragGestures(
        onDragStart = {
            draggedStopIndex.intValue = i
            stopReorderDragY.value = 0f
        },
        onDragEnd = {
            val steps = (stopReorderDragY.value / reorderRowStepPx).roundToInt()
            draggedStopIndex.intValue = -1
            stopReorderDragY.value = 0f
            val list = routeAddresses.value.toMutableList()
            if (i in list.indices) {
                val target = (i + steps).coerceIn(0, list.lastIndex)
                if (target != i) {
                    list.add(target, list.removeAt(i))
                    routeAddresses.value = list
                    destLabel.value = list.last().label
                    destLat.value = list.last().lat
                    destLon.value = list.last().lon
                    quote.value = null
                }
            }
        },
        onDragCancel = {
            draggedStopIndex.intValue = -1
            stopReorderDragY.value = 0f
        },
        onVerticalDrag = { change, dragAmount ->
            stopReorderDragY.value += dragAmount
            change.consume()
        },
    )
}
