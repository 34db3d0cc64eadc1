/*
 * Draws a translucent black scrim from a computed top edge to the bottom of the root, and a tap on
 * it closes the comment sheet through dismissCommentSheet. The top edge is normally the order
 * sheet's top. When the fare sheet is expanded and the stops row sits below the order sheet top,
 * the edge follows the stops row or fare hero instead. The layout values are read from state, so
 * the scrim moves when they change.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AnimatedVisibilityScope.OrderMapCommentScrim(
    fareExpanded: MutableState<Boolean>,
    stopsRowTop: MutableState<Dp>,
    orderSheetTop: MutableState<Dp>,
    fareHeroBottom: MutableState<Dp>,
    rootHeight: MutableState<Dp>,
    commentKeyboardVisible: Boolean,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    scope: CoroutineScope,
    commentClosing: MutableState<Boolean>,
    commentDraft: MutableState<String>,
    comment: MutableState<String>,
    showCommentSheet: MutableState<Boolean>,
) {
    // With the fare sheet expanded over the stops row, the scrim starts below the fare hero instead
    val scrimTopY =
        if (fareExpanded.value && stopsRowTop.value > orderSheetTop.value) {
            // Takes the lower of the two edges. Example: stopsRowTop 400dp and fareHeroBottom
            // 420dp give a top of 426dp.
            maxOf(stopsRowTop.value, fareHeroBottom.value + 6.dp)
        } else {
            orderSheetTop.value
        }
    // Clamped to zero so the height is never negative when the top lies at or below the root's
    // bottom.
    val scrimHeight =
        (rootHeight.value - scrimTopY).coerceAtLeast(0.dp)
    // The lambda is rebuilt only when one of these keys changes. The state holders are handed over
    // as objects, not as their current values.
    val onDismiss = remember(commentKeyboardVisible, focusManager, keyboardController, scope) {
        {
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
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Offsetting by scrimTopY with height rootHeight minus scrimTopY makes the scrim end at
        // the root's bottom. Background and click handling come after the offset, so they cover
        // only the shifted area.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(scrimHeight)
                    .align(Alignment.TopCenter)
                    .offset(y = scrimTopY)
                    .background(Color.Black.copy(alpha = 0.38f))
                    .clickable(onClick = onDismiss),
        )
    }
}
