/*
 * Shows the password toggle caption in markRoad at 12 sp: "Скрыть" while the password is visible,
 * "Показать" while hidden.
 */
package ru.callerex.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markRoad

/** Label of the show/hide password button. */
@Composable
internal fun RowScope.PasswordToggleLabel(
    passwordVisible: MutableState<Boolean>,
) {
    // Reading the state here recomposes the label when it changes. This function never writes it.
    Text(
        if (passwordVisible.value) "Скрыть" else "Показать",
        color = markRoad,
        fontSize = 12.sp,
    )
}
