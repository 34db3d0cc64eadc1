/*
 * Suspends while easing the shared stops-sheet drag offset from its current value to zero.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import ru.callerex.app.ui.theme.MarkMotion

internal suspend fun animateStopsSheetOut(stopsSheetDragY: MutableState<Float>) {
    // The value from each animation frame is written straight into the state.
    animate(
        initialValue = stopsSheetDragY.value,
        targetValue = 0f,
        animationSpec = MarkMotion.sheetOut(),
    ) { v, _ -> stopsSheetDragY.value = v }
}
