/*
 * Animates the comment sheet's drag offset back to zero with the sheetOut spec, writing each frame
 * into commentDragPx until it finishes or its coroutine is cancelled.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import ru.callerex.app.ui.theme.MarkMotion

internal suspend fun orderMapCommentSettle(commentDragPx: MutableState<Float>) {
    animate(
        initialValue = commentDragPx.value,
        targetValue = 0f,
        animationSpec = MarkMotion.sheetOut(),
    ) { value, _ ->
        commentDragPx.value = value
    }
}
