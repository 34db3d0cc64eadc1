/*
 * Hides the comment sheet after a 300 ms wait, then clears the closing flag.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun dismissCommentSheet(
    showCommentSheet: MutableState<Boolean>,
    commentClosing: MutableState<Boolean>,
) {
    delay(300)
    showCommentSheet.value = false
    commentClosing.value = false
}
