/*
 * Copies the wall clock into nowMillis once a second while navigating and not terminal.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.tickNowMillis(
    navigating: Boolean,
    isTerminal: Boolean,
    nowMillis: MutableLongState,
) {
    // Both flags are fixed arguments, so once started the loop ends only when the scope is
    // cancelled.
    while (isActive && navigating && !isTerminal) {
        nowMillis.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
