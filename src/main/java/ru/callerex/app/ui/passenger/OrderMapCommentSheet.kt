/*
 * Draws the bottom sheet where a passenger writes a free-text comment for the order, sized from
 * layout measurements the caller keeps in shared state. Every piece of state is a caller-owned
 * MutableState, so the draft, the drag offset and the visibility flag are read and written both
 * here and by the screen that owns them. Typing changes only commentDraft. The committed comment
 * is copied from it, trimmed and capped at 120 characters, when the save button is pressed or when
 * the sheet is dragged down far enough. Both paths hide the keyboard and clear showCommentSheet,
 * and clearing that flag is what removes the sheet.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.callerex.app.ui.theme.CommentSheetSub
import ru.callerex.app.ui.theme.CommentSheetText
import ru.callerex.app.ui.theme.SkyButton

/**
 * Holds no state of its own: each field is either shared MutableState or a platform handle for
 * focus, keyboard, density or coroutines.
 */
internal class OrderMapCommentSheet(
    private val fareExpanded: MutableState<Boolean>,
    private val stopsRowTop: MutableState<Dp>,
    private val orderSheetTop: MutableState<Dp>,
    private val fareHeroBottom: MutableState<Dp>,
    private val rootHeight: MutableState<Dp>,
    private val commentKeyboardVisible: Boolean,
    private val density: Density,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val commentDragPx: MutableState<Float>,
    private val showCommentSheet: MutableState<Boolean>,
    private val commentClosing: MutableState<Boolean>,
    private val commentDraft: MutableState<String>,
    private val comment: MutableState<String>,
) {
    /**
     * Declared on AnimatedVisibilityScope, so it can only be called from inside an
     * animated-visibility content block.
     */
    @Composable
    internal fun AnimatedVisibilityScope.Content() {
        // With the fare block expanded and the stops row below the order sheet, the comment sheet starts under the fare block.
        val commentSheetTop =
            if (fareExpanded.value && stopsRowTop.value > orderSheetTop.value) maxOf(stopsRowTop.value, fareHeroBottom.value + 6.dp)
            else orderSheetTop.value
        // The sheet runs from the chosen top down to the bottom of the root. For example, with
        // root 800dp, fare expanded, stops row at 300dp, order sheet at 250dp and fare block
        // bottom at 320dp, the top is max(300, 326) = 326dp and the height is 474dp. A top below
        // the root height clamps the height to 0dp.
        val commentSheetHeight = (rootHeight.value - commentSheetTop).coerceAtLeast(0.dp)
            Box(Modifier.fillMaxSize()) {
                // Bottom-aligned and shifted down by commentDragPx pixels, so a drag slides the
                // whole sheet while its height stays fixed. The empty clickable at the end of the
                // chain absorbs taps on the sheet's bare areas.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset { IntOffset(0, commentDragPx.value.roundToInt()) }
                        .fillMaxWidth()
                        .height(commentSheetHeight)
                        .pointerInput(showCommentSheet.value, commentKeyboardVisible) {
                            // The pointerInput keys restart this detector when the sheet's
                            // visibility or the keyboard flag changes, so its handlers never act
                            // on an outdated commentKeyboardVisible. Each drag step adds the
                            // vertical movement to commentDragPx and clamps it between 0 and 95%
                            // of the sheet height in pixels. The lower bound of 0 stops upward
                            // drags from lifting the sheet above its resting place. At density 2,
                            // a 474dp sheet allows at most 900.6px.
                            detectVerticalDragGestures(
                                onDragStart = {
                                    if (commentKeyboardVisible) {
                                        // Starting a drag first drops focus and hides the
                                        // keyboard, so the sheet is never pulled down while the
                                        // keyboard is still open.
                                        focusManager.clearFocus(force = true)
                                        keyboardController?.hide()
                                    }
                                },
                                onVerticalDrag = { _, dragAmount ->
                                    val maxDragPx = with(density) { commentSheetHeight.toPx() } * 0.95f
                                    commentDragPx.value = (commentDragPx.value + dragAmount)
                                        .coerceIn(0f, maxDragPx)
                                },
                                onDragEnd = {
                                    if (commentDragPx.value > 220f) {
                                        // The 220 threshold is compared in raw pixels, not dp. A
                                        // 250px drag closes the sheet and saves, while a 150px
                                        // drag falls to the else branch and the sheet snaps back.
                                        scope.launch {
                                            commentClosing.value = true
                                            // Same commit rule as the save button: a draft of "
                                            // gate 2  " is stored as "gate 2", and the
                                            // 120-character cap repeats the limit already applied
                                            // while typing.
                                            comment.value = commentDraft.value.trim().take(120)
                                            focusManager.clearFocus(force = true)
                                            keyboardController?.hide()
                                            // Clearing this flag dismisses the sheet, and
                                            // resetting the drag offset right after means the
                                            // sheet starts at its resting position the next time
                                            // it opens.
                                            showCommentSheet.value = false
                                            commentDragPx.value = 0f
                                            commentClosing.value = false
                                        }
                                    } else {
                                        // A short drag puts the sheet back at once, with no
                                        // animation, and leaves the draft and the comment
                                        // untouched.
                                        commentDragPx.value = 0f
                                    }
                                },
                            )
                        }
                        .clickable(onClick = {}),
                    shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                    color = Color.White,
                    shadowElevation = 16.dp,
                ) {
                    // Navigation-bar inset padding keeps the save button above the system
                    // navigation bar.
                    Column(
                        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars),
                    ) {
                        // The header is padded by the status-bar inset and also serves as a tap
                        // target for dismissing the keyboard.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .statusBarsPadding()
                                .pointerInput(commentKeyboardVisible) {
                                    // A tap on the header only clears focus and hides the
                                    // keyboard. When no keyboard is showing, the tap does nothing.
                                    detectTapGestures {
                                        if (commentKeyboardVisible) {
                                            focusManager.clearFocus(force = true)
                                            keyboardController?.hide()
                                        }
                                    }
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Surface(
                                modifier = Modifier.padding(start = 10.dp),
                                shape = CircleShape,
                                color = SkyButton,
                                contentColor = Color.White,
                                shadowElevation = 2.dp,
                            ) {
                                Icon(
                                    Icons.Default.Chat,
                                    contentDescription = null,
                                    modifier = Modifier.padding(7.dp).size(16.dp),
                                )
                            }
                            Spacer(Modifier.width(7.dp))
                            Column {
                                Text("Комментарий", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = CommentSheetText)
                                // Reflects the unsaved draft, not the committed comment. A draft
                                // made only of spaces trims to empty, so it still shows the
                                // prompt.
                                Text(
                                    if (commentDraft.value.trim().isNotEmpty()) "Комментарий сохранён" else "Нажмите, чтобы добавить комментарий",
                                    fontSize = 11.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = CommentSheetSub,
                                )
                            }
                        }
                        // weight(1f) gives the text field all the height left between the header
                        // and the button, so the field grows and shrinks with the sheet.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            // Input longer than 120 characters is cut to its first 120, so a
                            // pasted 150-character text keeps only its start and the counter never
                            // passes 120/120.
                            TextField(
                                value = commentDraft.value,
                                onValueChange = { value -> commentDraft.value = value.take(120) },
                                singleLine = false,
                                shape = RoundedCornerShape(20.dp),
                                placeholder = { Text("Например: подъезд 2, наберите при приезде") },
                                supportingText = {
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                        Text("Укажите подъезд, этаж, код домофона или пожелание", modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 11.sp, color = CommentSheetSub)
                                        // Counts the raw draft, spaces included, even though the
                                        // committed comment is trimmed.
                                        Text("${commentDraft.value.length}/120", fontSize = 11.sp, color = SkyButton)
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.White,
                                    unfocusedContainerColor = Color.White,
                                    disabledContainerColor = Color.White,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                    disabledIndicatorColor = Color.Transparent,
                                ),
                            )
                        }
                        // Commits the draft with the same trim and 120-character cap as the
                        // drag-to-close path, then hides the keyboard and closes the sheet.
                        Button(
                            onClick = {
                                scope.launch {
                                    commentClosing.value = true
                                    comment.value = commentDraft.value.trim().take(120)
                                    focusManager.clearFocus(force = true)
                                    keyboardController?.hide()
                                    showCommentSheet.value = false
                                    commentClosing.value = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(containerColor = SkyButton, contentColor = Color.White),
                        ) {
                            Text("Сохранить комментарий", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
    }
}
