/*
 * Renders the body of a sheet where the passenger writes a comment for the driver: a heading row
 * with a round close button, a hint line, a text field and a compact confirm button at the bottom.
 * The caller owns all state and passes it in as MutableState holders. The sheet reads and writes
 * commentDraft directly and only forwards comment, commentClosing and showCommentSheet. Both ways
 * out call dismissCommentSheet with the same arguments. The close button leaves applyDraft at its
 * default, while the confirm button passes applyDraft = true.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.MarkMute
import ru.callerex.app.ui.theme.markRoad

/**
 * Private, so only this file can show it; the keyboard flag, focus manager, keyboard controller
 * and scope are not used here and are only handed on to dismissCommentSheet.
 */
@Composable
private fun CommentSheetContent(
    commentKeyboardVisible: Boolean,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    commentClosing: MutableState<Boolean>,
    commentDraft: MutableState<String>,
    comment: MutableState<String>,
    showCommentSheet: MutableState<Boolean>
) {
    // fillMaxSize lets the weighted spacer below push the button to the bottom, and
    // navigationBarsPadding keeps that button clear of the system navigation bar.
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(top = 14.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the heading all width left over, so the close button stays pinned
            // at the right end of the row.
            Text(
                "Комментарий водителю",
                modifier = androidx.compose.ui.Modifier.weight(1f),
                color = markInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope
            )
            // Dismisses without passing applyDraft, so the default value of that parameter decides
            // what happens to the draft.
            Surface(
                onClick = {
                    dismissCommentSheet(commentKeyboardVisible, focusManager, keyboardController, scope, commentClosing, commentDraft, comment, showCommentSheet)
                },
                modifier = androidx.compose.ui.Modifier.size(32.dp),
                shape = CircleShape,
                color = markField
            ) { IconClose(markInk, 12.dp) }
        }
        Spacer(androidx.compose.ui.Modifier.height(8.dp))
        Text(
            "Напишите, где вам удобнее встретить и что важно знать водителю.",
            color = markRoad,
            fontSize = 14.sp,
            fontFamily = markManrope
        )
        Spacer(androidx.compose.ui.Modifier.height(18.dp))
        // background is applied before padding, so the 16dp inset falls inside the rounded field
        // area and the height stays fixed at 148dp however long the text is.
        BasicTextField(
            value = commentDraft.value,
            // The draft is cut to at most 300 characters.
            onValueChange = { commentDraft.value = it.take(300) },
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(148.dp)
                .background(markField, RoundedCornerShape(20.dp))
                .padding(16.dp),
            textStyle = TextStyle(color = markInk, fontSize = 15.sp, fontFamily = markManrope),
            cursorBrush = SolidColor(markInk),
            decorationBox = { inner ->
                Box {
                    // Shown while the draft is empty or holds only whitespace; inner() is drawn
                    // after it in the same Box, so typed text overlays the hint.
                    if (commentDraft.value.isBlank()) {
                        Text(
                            "Например: у 2 подъезда, набрать, когда подъеду",
                            color = MarkMute,
                            fontSize = 15.sp,
                            fontFamily = markManrope
                        )
                    }
                    inner()
                }
            }
        )
        // Takes all free height in the column, which keeps the button at the bottom edge.
        Spacer(androidx.compose.ui.Modifier.weight(1f))
        MarkPrimaryButton(
            "Готово",
            compact = true
        ) {
            // The only call that passes applyDraft = true, which is what tells confirming apart
            // from closing.
            dismissCommentSheet(commentKeyboardVisible, focusManager, keyboardController, scope, commentClosing, commentDraft, comment, showCommentSheet, applyDraft = true)
        }
    }
}

/** The close cross of the sheet's round button, in the given colour and size. */
@Composable
private fun IconClose(tint: Color, size: Dp) {
    Icon(Icons.Rounded.Close, "Закрыть", androidx.compose.ui.Modifier.size(size), tint)
}
