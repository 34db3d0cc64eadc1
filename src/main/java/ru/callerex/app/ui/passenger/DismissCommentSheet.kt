/*
 * Hides the comment sheet after a 300 ms wait, then clears the closing flag. The longer form is
 * what the sheet's scrim, close and confirm buttons and drag handler call: it can store the draft,
 * drops focus and the keyboard, and then closes the sheet the same way.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun dismissCommentSheet(
    showCommentSheet: MutableState<Boolean>,
    commentClosing: MutableState<Boolean>,
) {
    delay(300)
    showCommentSheet.value = false
    commentClosing.value = false
}

/**
 * applyDraft stores the draft as the comment with the sheet's own rule (trimmed, at most 120
 * characters); without it the comment stays as it was.
 */
internal fun dismissCommentSheet(
    commentKeyboardVisible: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    commentClosing: MutableState<Boolean>,
    commentDraft: MutableState<String>,
    comment: MutableState<String>,
    showCommentSheet: MutableState<Boolean>,
    applyDraft: Boolean = false,
) {
    commentClosing.value = true
    if (applyDraft) comment.value = commentDraft.value.trim().take(120)
    if (commentKeyboardVisible) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }
    scope.launch { dismissCommentSheet(showCommentSheet, commentClosing) }
}
