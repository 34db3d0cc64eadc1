/*
 * Takes a snapshot of five Compose state holders and forwards their values, in name, email, skin,
 * password, repeated-password order, to the account settings call.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import ru.callerex.app.SessionViewModel

internal fun updateAccountRequest(
    session: SessionViewModel,
    name: MutableState<String>,
    email: MutableState<String>,
    selectedSkin: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
) = session.api.updateAccountSettings(
    name.value,
    email.value,
    selectedSkin.value,
    password.value,
    password2.value,
)
