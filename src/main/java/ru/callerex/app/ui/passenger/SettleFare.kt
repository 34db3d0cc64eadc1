/*
 * Animates the fare sheet height held in fareDragHeightPx from its current value to the full or
 * the compact height, then tidies the related sheet state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ru.callerex.app.ui.theme.MarkMotion

private suspend fun settleFare(
    expanded: Boolean,
    maxFareSheetPx: Float,
    fareCompactHeightPx: MutableState<Float>,
    fareDragHeightPx: MutableState<Float>,
    showFareDetails: MutableState<Boolean>,
    fareHeightLocked: MutableState<Boolean>,
    fareAnimationJob: MutableState<Job?>,
) {
    val target = if (expanded) maxFareSheetPx else fareCompactHeightPx.value
    val from = fareDragHeightPx.value
    val spec = if (expanded) MarkMotion.sheetIn<Float>() else MarkMotion.sheetOut<Float>()
    animate(
        initialValue = from,
        targetValue = target,
        animationSpec = spec,
    ) { value, _ ->
        fareDragHeightPx.value = value
    }
    // This runs only if animate finished. A cancelled animation throws out of the call and leaves
    // the details flag, the height lock and the job reference unchanged.
    if (!expanded) {
        showFareDetails.value = false
        fareHeightLocked.value = false
    }
    fareAnimationJob.value = null
}
