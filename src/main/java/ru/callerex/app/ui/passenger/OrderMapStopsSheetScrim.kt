/*
 * Draws a full-screen black scrim at 38% opacity. Tapping it calls dismissStopsSheet with the
 * shared sheet-visibility flag and drag offset.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class OrderMapStopsSheetScrim(
    private val showStopsSheet: MutableState<Boolean>,
    private val stopsSheetDragY: MutableState<Float>,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.38f))
                .clickable {
                    // Any tap not handled by content drawn above the scrim ends up here.
                    dismissStopsSheet(showStopsSheet, stopsSheetDragY)
                },
        )
    }
}
