/*
 * Sends the support text through the session API with a fixed "service" argument and the selected
 * trip id.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun sendSupportMessage(
    session: SessionViewModel,
    text: String,
    selection: MutableState<String>,
): JSONObject {
    return session.api.sendSupport(text, "service", selection.value)
}
