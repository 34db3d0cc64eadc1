/*
 * Animates the fare sheet height held in fareDragHeightPx from its current value to the full or
 * the compact height, then tidies the related sheet state. The public form is what the tiles and
 * the drag gestures call: it takes over the height, records the new state and runs the animation
 * as fareAnimationJob; fareAtRest tells whether the sheet stands at its settled height.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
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

/**
 * Expanding needs both ends of the route, as the expanded sheet shows the fare for it; without
 * them the sheet settles compact.
 */
internal fun settleFare(
    scope: CoroutineScope,
    fareAnimationJob: MutableState<Job?>,
    fareHeightLocked: MutableState<Boolean>,
    fareDragHeightPx: MutableState<Float>,
    fareCurrentHeightPx: MutableState<Float>,
    fareCompactHeightPx: MutableState<Float>,
    fareDragging: MutableState<Boolean>,
    fareExpanded: MutableState<Boolean>,
    originLat: MutableState<Double?>,
    destLat: MutableState<Double?>,
    showFareDetails: MutableState<Boolean>,
    maxFareSheetPx: Float,
    expand: Boolean,
) {
    val expanded = expand && originLat.value != null && destLat.value != null
    fareAnimationJob.value?.cancel()
    // A sheet at its natural height is taken over from the height it has now.
    if (!fareHeightLocked.value) fareDragHeightPx.value = fareCurrentHeightPx.value
    fareHeightLocked.value = true
    fareDragging.value = false
    fareExpanded.value = expanded
    if (expanded) showFareDetails.value = true
    fareAnimationJob.value = scope.launch {
        settleFare(expanded, maxFareSheetPx, fareCompactHeightPx, fareDragHeightPx, showFareDetails, fareHeightLocked, fareAnimationJob)
    }
}

/** True while no drag or settle moves the sheet: it is at its natural height or at its settled one. */
internal fun fareAtRest(
    maxFareSheetPx: Float,
    fareDragging: MutableState<Boolean>,
    fareHeightLocked: MutableState<Boolean>,
    fareDragHeightPx: MutableState<Float>,
    fareExpanded: MutableState<Boolean>,
    fareCompactHeightPx: MutableState<Float>,
): Boolean {
    if (fareDragging.value) return false
    if (!fareHeightLocked.value) return true
    val target = if (fareExpanded.value) maxFareSheetPx else fareCompactHeightPx.value
    return abs(fareDragHeightPx.value - target) < 1f
}
