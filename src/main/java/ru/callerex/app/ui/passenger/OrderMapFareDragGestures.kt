/*
 * Turns vertical drags on the fare sheet into a live sheet height, then hands the final
 * expand-or-collapse choice to settleFare. At drag start it cancels any running settle animation
 * and takes over the height by setting the lock and dragging flags. Every move recomputes
 * fareDragHeightPx from the height at drag start minus the total drag. An end or cancel passes the
 * chosen state to settleFare.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun PointerInputScope.orderMapFareDragGestures(
    scope: CoroutineScope,
    fareAnimationJob: MutableState<Job?>,
    fareHeightLocked: MutableState<Boolean>,
    fareDragHeightPx: MutableState<Float>,
    fareCurrentHeightPx: MutableState<Float>,
    fareExpanded: MutableState<Boolean>,
    fareDragging: MutableState<Boolean>,
    fareCompactHeightPx: MutableState<Float>,
    originLat: MutableState<Double?>,
    destLat: MutableState<Double?>,
    showFareDetails: MutableState<Boolean>,
    maxFareSheetPx: Float,
) {
    // Total pixels moved since drag start. It is negative for upward movement and reset on every
    // new drag.
    var dragTotal = 0f
    var startHeight = 0f
    // A snapshot of fareExpanded at drag start, so the end and cancel decisions compare against
    // the state the drag began from.
    var wasExpanded = false
    // Handles drags one after another, each as start, then moves, then end or cancel. Callbacks
    // share the local variables above.
    detectVerticalDragGestures(
        onDragStart = {
            fareAnimationJob.value?.cancel()
            dragTotal = 0f
            startHeight = if (fareHeightLocked.value) fareDragHeightPx.value else fareCurrentHeightPx.value
            wasExpanded = fareExpanded.value
            fareDragHeightPx.value = startHeight
            fareHeightLocked.value = true
            fareDragging.value = true
        },
        onDragEnd = {
            // Stay expanded unless dragged down far enough; expand only after a long enough upward drag
            val expand = if (wasExpanded) dragTotal < 80f else dragTotal < -80f
            settleFare(
                scope,
                fareAnimationJob,
                fareHeightLocked,
                fareDragHeightPx,
                fareCurrentHeightPx,
                fareCompactHeightPx,
                fareDragging,
                fareExpanded,
                originLat,
                destLat,
                showFareDetails,
                maxFareSheetPx,
                expand,
            )
        },
        onDragCancel = {
            settleFare(
                scope,
                fareAnimationJob,
                fareHeightLocked,
                fareDragHeightPx,
                fareCurrentHeightPx,
                fareCompactHeightPx,
                fareDragging,
                fareExpanded,
                originLat,
                destLat,
                showFareDetails,
                maxFareSheetPx,
                wasExpanded,
            )
        },
        onVerticalDrag = { _, dragAmount ->
            dragTotal += dragAmount
            // A slight upward drag reveals fare details once both route points are known
            if (dragTotal < -12f && originLat.value != null && destLat.value != null) {
                // Nothing here resets this flag, even if the drag later moves back down.
                showFareDetails.value = true
            }
            fareDragHeightPx.value =
                (startHeight - dragTotal)
                    .coerceIn(fareCompactHeightPx.value, maxFareSheetPx)
        },
    )
}
