/*
 * Sends account settings on the IO dispatcher, refreshes the session profile, clears both password
 * fields and writes a result message to notice.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

suspend fun saveAccountSettings(
    saving: MutableState<Boolean>,
    session: SessionViewModel,
    name: MutableState<String>,
    email: MutableState<String>,
    selectedSkin: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    notice: MutableState<String>,
) {
    // Raised before the request and lowered at the end on both paths, since runCatching absorbs
    // the exception.
    saving.value = true
    notice.value =
        runCatching {
            withContext(Dispatchers.IO) {
                updateAccountRequest(session, name, email, selectedSkin, password, password2)
            }
            session.refreshProfile()
            // Cleared only after both the update and the profile refresh succeed, so a failure
            // keeps the entered passwords.
            password.value = ""
            password2.value = ""
            "Данные сохранены"
        }.getOrElse { it.message ?: "Не удалось сохранить" }
    saving.value = false
}
