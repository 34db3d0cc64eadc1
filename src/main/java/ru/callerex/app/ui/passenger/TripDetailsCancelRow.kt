/*
 * Renders an emphasized close-icon action row that calls the cancel callback given to the
 * constructor when tapped.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable

/** Строка отмены поездки в листе деталей. */
internal class TripDetailsCancelRow(
    private val onCancel: () -> Unit,
) {
    @Composable
    fun Content() {
        // onCancel is passed straight through, so each tap calls it directly with no confirmation
        // step.
        DetailActionRow(
            icon = Icons.Outlined.Close,
            title = "Отменить поездку",
            outlined = true,
            onClick = onCancel,
        )
    }
}
