/*
 * Shows a quote for a new destination, lets the passenger confirm it, and offers a way back to
 * address selection if confirming fails. The caller owns all state and passes it in as
 * MutableState holders. The sheet reads those holders to decide what to show and writes them to
 * drive the flow. Confirming marks destinationBusy and runs ConfirmDestinationChange in the
 * given scope. On success it reloads the trip JSON into live and closes the confirm step; on
 * failure it puts the exception message in destinationError.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markRoad

// Bottom sheet content of the live trip screen for changing the destination.
@Composable
internal fun ColumnScope.DestinationConfirmSheetContent(
    destinationBusy: MutableState<Boolean>,
    destinationPreview: MutableState<JSONObject?>,
    scope: CoroutineScope,
    session: SessionViewModel,
    orderId: String,
    live: MutableState<JSONObject?>,
    showDestinationConfirm: MutableState<Boolean>,
    destinationError: MutableState<String?>,
    showDestination: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Изменить адрес",
            color = markInk,
            fontSize = 21.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope,
        )
        // The hint shows only while a request is running and no quote has arrived yet; once
        // destinationPreview is set, the quote card replaces it even if busy stays true.
        if (destinationBusy.value && destinationPreview.value == null) {
            Text(
                "Рассчитываем стоимость…",
                color = markRoad,
                fontSize = 14.sp,
                fontFamily = markManrope,
            )
        }
        destinationPreview.value?.let { preview ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(markField, RoundedCornerShape(17.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Новая стоимость",
                        color = markRoad,
                        fontSize = 13.sp,
                        fontFamily = markManrope,
                    )
                    // optString yields an empty string when the key is absent, so the line renders
                    // blank instead of throwing.
                    Text(
                        preview.optString("destination"),
                        color = markInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = markManrope,
                        maxLines = 1,
                    )
                }
                // The integer division drops kopecks rather than rounding, so 45099 shows as "450
                // ₽"; a missing key gives optInt's 0, shown as "0 ₽".
                Text(
                    "${preview.optInt("fare_kopecks") / 100} ₽",
                    color = markInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope,
                )
            }
            // The handler is rebuilt only when one of these keys changes, so a new preview object
            // produces a handler that sends that preview; the other state holders are captured
            // from the composition that created it.
            val onConfirm = remember(scope, session, orderId, preview, live) {
                {
                    // Busy is set before launching so the button disables at once and a second tap
                    // cannot start a parallel request.
                    destinationBusy.value = true
                    scope.launch {
                        // Apply the previewed destination to the order and refresh the trip.
                        try {
                            ConfirmDestinationChange(session, orderId, preview, live, showDestinationConfirm, destinationError, destinationBusy)()
                        } catch (e: Exception) {
                            // If the exception has no message, destinationError stays null, and
                            // neither the error text nor the retry link appears.
                            destinationError.value = e.message
                        } finally {
                            // Running in finally re-enables the button after both success and
                            // failure.
                            destinationBusy.value = false
                        }
                    }
                    // Ending with Unit gives the lambda the type () -> Unit instead of returning
                    // the launched Job.
                    Unit
                }
            }
            MarkPrimaryButton(
                "Подтвердить адрес",
                !destinationBusy.value,
                Modifier.fillMaxWidth(),
                onClick = onConfirm,
            )
        }
        destinationError.value?.let { error ->
            Text(
                error,
                color = markDanger,
                fontSize = 13.sp,
                fontFamily = markManrope,
            )
            // Back to destination selection.
            Surface(
                onClick = remember {
                    {
                        // Clearing the error removes this branch, and the two flag changes hand
                        // control from the confirm step back to the destination picker.
                        destinationError.value = null
                        showDestinationConfirm.value = false
                        showDestination.value = true
                    }
                },
                color = Color.Transparent,
            ) {
                Text(
                    "Выбрать другой адрес",
                    color = markInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = markManrope,
                )
            }
        }
    }
}
