/*
 * Shows a hint button that seeds the destination from the origin and turns on destination picking;
 * the caller owns and reads all five states.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.callerex.app.R

@Composable
internal fun PickDestinationButton(
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    pickingDest: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            val ln = originLat.value
            val lo = originLon.value
            if (ln != null && lo != null) {
                // Both coordinates shift by the same 0.012, so origin 55.750, 37.600 gives 55.762,
                // 37.612; nothing changes until both origin values are set.
                destLat.value = ln + 0.012
                destLon.value = lo + 0.012
                pickingDest.value = true
            }
        },
    ) {
        Text(text = stringResource(R.string.pick_destination_hint))
    }
}
