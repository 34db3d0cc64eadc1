/*
 * Renders the text label of a password show/hide toggle from a shared visibility state.
 */
package ru.callerex.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markRoad

@Composable
internal fun RowScope.PasswordToggleLabel(passwordVisible: MutableState<Boolean>) {
    Text(
        if (passwordVisible.value) "Скрыть" else "Показать",
        color = markRoad,
        fontSize = 12.sp
    )
}
