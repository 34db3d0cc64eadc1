/*
 * Shows a hint text under the comment input while the draft is empty.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

@Composable
private fun CommentPlaceholderBox(
    commentDraft: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // The hint is placed first, so inner() draws on top of it.
    Box {
        // Reading commentDraft.value here means the first typed character recomposes and removes
        // the hint.
        if (commentDraft.value.isEmpty()) {
            Text(
                "Например: 2-й подъезд, буду ждать у шлагбаума",
                color = markRoad.copy(alpha = 0.7f),
                fontSize = 15.sp,
                fontFamily = markManrope,
            )
        }
        inner()
    }
}
