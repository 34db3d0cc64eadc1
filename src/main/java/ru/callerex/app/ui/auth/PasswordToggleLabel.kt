/*
 * Shows the password toggle caption in markRoad at 12 sp: "Скрыть" while the password is visible,
 * "Показать" while hidden.
 */
package ru.callerex.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markRoad

/** Label of the show/hide password button. */
@Composable
internal fun RowScope.PasswordToggleLabel(
    passwordVisible: Boolean,
) {
    // The caller owns the visibility state; this function only reads it.
    Text(
        if (passwordVisible) "Скрыть" else "Показать",
        color = markRoad,
        fontSize = 12.sp,
    )
}
