/*
 * Animates the comment sheet's drag offset from its current value to zero using MarkMotion's
 * sheet-out spec.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import ru.callerex.app.ui.theme.MarkMotion

/** Анимированно возвращает смещение шторки к нулю. */
internal suspend fun animateCommentSheetOut(commentDragPx: MutableState<Float>) {
    val from = commentDragPx.value
    val animation = MarkMotion.sheetOut<Float>()
    // Each animation frame is written back into the shared state.
    animate(
        initialValue = from,
        targetValue = 0f,
        animationSpec = animation,
    ) { value, _ -> commentDragPx.value = value }
}
