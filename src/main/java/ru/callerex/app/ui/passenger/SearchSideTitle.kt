/*
 * Shows sideTitle in bold 16sp text before the inner content, but only while the query is exactly
 * empty; any typed character, even a space, hides it.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

@Composable
internal fun SearchSideTitle(
    sideTitle: String,
    query: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (query.value.isEmpty()) {
        Text(sideTitle, color = markRoad, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
    }
    inner()
}
