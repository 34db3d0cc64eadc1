/*
 * Waits briefly, then moves focus to the requested field and shows the software keyboard, unless
 * the shared finishing flag has been set meanwhile.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun focusAfterDelay(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    finishing: MutableState<Boolean>,
) {
    delay(380)
    // The sheet may already be closing; don't grab focus or reopen the keyboard then.
    if (finishing.value) return
    focusRequester.requestFocus()
    // With a null controller only focus is requested.
    keyboardController?.show()
}
