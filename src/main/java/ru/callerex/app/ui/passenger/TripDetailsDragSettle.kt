/*
 * Eases the sheet's drag offset back to zero using the sheet-out motion spec.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState

import ru.callerex.app.ui.theme.MarkMotion

/**
 * Возврат листа к полной высоте после отпускания.
 */
internal suspend fun animateTripDetailsDragSettle(detailsDragPx: MutableFloatState) {
    // Suspends until the animation ends, writing each frame into the shared state that drives the
    // sheet's offset.
    animate(
        initialValue = detailsDragPx.floatValue,
        targetValue = 0f,
        animationSpec = MarkMotion.sheetOut(),
    ) { value, _ ->
        detailsDragPx.floatValue = value
    }
}
