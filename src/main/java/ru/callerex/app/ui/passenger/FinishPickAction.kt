/*
 * Wraps a chosen place hit as a no-argument callback: invoking it passes focus, keyboard, scope
 * and the shared finishing flag to finishAfterKeyboard, whose trailing block reports the hit's
 * label and coordinates to onPick.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class FinishPickAction(
    private val onPick: (String, Double, Double) -> Unit,
    private val hit: PlaceHit,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val closeScope: CoroutineScope,
    private val finishing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        finishAfterKeyboard(focusManager, keyboardController, closeScope, finishing) {
            onPick(hit.label, hit.lat, hit.lon)
        }
    }
}
