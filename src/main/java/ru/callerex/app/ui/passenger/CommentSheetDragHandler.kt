/*
 * Turns vertical drags on the comment sheet into a pixel offset and, on release, either closes the
 * sheet or springs it back. Drag start resets the timer and distance that drag end reads. Each
 * move adds to the distance and, unless the keyboard is up, shifts commentDragPx.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Жесты drag-закрытия: короткий дрэг возвращает шторку назад, дальний/быстрый закрывает. */
private suspend fun PointerInputScope.handleCommentSheetDrag(
    density: Density,
    scope: CoroutineScope,
    commentPanelHeight: Dp,
    commentKeyboardVisible: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    commentClosing: MutableState<Boolean>,
    commentDraft: MutableState<String>,
    comment: MutableState<String>,
    showCommentSheet: MutableState<Boolean>,
    commentDragPx: MutableState<Float>,
) {
    var dragStartedAt = 0L
    var dragDistance = 0f
    detectVerticalDragGestures(
        onDragStart = {
            dragStartedAt = System.currentTimeMillis()
            dragDistance = 0f
        },
        onDragEnd = {
            val duration = (System.currentTimeMillis() - dragStartedAt).coerceAtLeast(1L)
            val velocity = dragDistance / duration
            val dismissThreshold = maxOf(with(density) { 96.dp.toPx() }, with(density) { commentPanelHeight.toPx() } * 0.16f)
            if (dragDistance > dismissThreshold || (dragDistance > 48f && velocity > 0.85f)) {
                // Closes when the distance passes the larger of 96dp and 16% of the panel height,
                // or on a flick of over 48px faster than 0.85px per millisecond. For example,
                // density 2 and a 1000dp panel give max(192, 320) = 320px. Duration is floored at
                // 1ms, so velocity never divides by zero.
                dismissCommentSheet(
                    commentKeyboardVisible = commentKeyboardVisible,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    scope = scope,
                    commentClosing = commentClosing,
                    commentDraft = commentDraft,
                    comment = comment,
                    showCommentSheet = showCommentSheet,
                )
            } else {
                // Shorter or slower drags ease the sheet back to its place.
                scope.launch { animateCommentSheetOut(commentDragPx) }
            }
        },
        onDragCancel = { scope.launch { animateCommentSheetOut(commentDragPx) } },
        onVerticalDrag = { change, dragAmount ->
            dragDistance += dragAmount
            if (!commentKeyboardVisible) {
                // The offset is clamped at zero, so the sheet cannot rise above its rest position.
                // With the keyboard shown the offset stays put, yet the distance still counts
                // toward dismissal.
                commentDragPx.value = (commentDragPx.value + dragAmount).coerceAtLeast(0f)
            }
            change.consume()
        },
    )
}
