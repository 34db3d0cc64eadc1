/*
 * Turns downward scroll at the top of the list into a drag offset for the sheet; on release, that
 * offset either dismisses the sheet or animates back to zero.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Потянуть лист вниз при скролле в начале; закрытие по порогу смещения или скорости броска. */
internal class TripDetailsSheetScrollConnection(
    private val detailsScroll: ScrollState,
    private val detailsDragPx: MutableFloatState,
    private val currentOnDismiss: State<() -> Unit>,
    private val dragScope: CoroutineScope,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // && binds tighter than ||, so once the sheet is offset, scroll in either direction
        // changes the offset before the list moves.
        if (available.y > 0 && detailsScroll.value == 0 || detailsDragPx.floatValue > 0f) {
            val previous = detailsDragPx.floatValue
            detailsDragPx.floatValue = (previous + available.y).coerceAtLeast(0f)
            // Reports only the part consumed: an offset of 50 with a delta of -80 clamps to 0,
            // consuming -50 and leaving -30 for the list.
            return Offset(0f, detailsDragPx.floatValue - previous)
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (detailsDragPx.floatValue <= 0f) return Velocity.Zero
        // An offset over 120 px or a downward fling faster than 900 px/s dismisses the sheet.
        if (detailsDragPx.floatValue > 120f || available.y > 900f) {
            currentOnDismiss.value()
        } else {
            dragScope.launch { animateTripDetailsDragSettle(detailsDragPx) }
        }
        // The whole velocity is consumed, so the list does not fling while the sheet is offset.
        return available
    }
}
