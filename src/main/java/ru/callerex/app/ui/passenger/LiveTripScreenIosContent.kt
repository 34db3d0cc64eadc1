/*
 * Draws a full-screen translucent black layer whose only effect is writing the shared showDetails
 * flag; as an AnimatedVisibilityScope extension it can only be called inside an AnimatedVisibility
 * content block.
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

// Dimmed backdrop behind the details sheet; tapping it hides the details
@Composable
private fun AnimatedVisibilityScope.LiveTripScreenIosContent(
    showDetails: MutableState<Boolean>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.18f))
            .clickable { showDetails.value = false }
    )
}
