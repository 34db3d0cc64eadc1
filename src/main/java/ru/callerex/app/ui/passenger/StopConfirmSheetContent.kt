/*
 * Renders the sheet a passenger uses to confirm adding or removing a stop on a live trip. All of
 * its state lives in MutableState holders owned by the caller. The title follows
 * stopRemovalRequested, a loading line covers the wait for a preview, and the preview JSON
 * supplies the stop label and the new fare. Confirming runs stopLiveTrip with that preview in the
 * given scope, which either shows an error or closes the sheet and refreshes live.
 * stopBusy is raised before the launch and cleared after both outcomes, so the confirm button
 * stays disabled while a request is in flight.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Bottom sheet content for adding or removing a route stop: shows the new fare preview
 * and lets the passenger confirm it.
 */
@Composable
internal fun StopConfirmSheetContent(
    stopRemovalRequested: MutableState<Boolean>,
    showStopConfirm: MutableState<Boolean>,
    stopBusy: MutableState<Boolean>,
    stopPreview: MutableState<JSONObject?>,
    scope: CoroutineScope,
    session: SessionViewModel,
    orderId: String,
    live: MutableState<JSONObject?>,
    stopError: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (stopRemovalRequested.value) "Убрать остановку" else "Добавить остановку",
                Modifier.weight(1f),
                color = markInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
            Surface(
                modifier = Modifier.size(44.dp),
                onClick = { showStopConfirm.value = false },
                shape = CircleShape,
                color = markField,
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = markInk, modifier = Modifier.padding(11.dp))
            }
        }
        // The loading text shows only before any preview exists; once a preview is present, a busy
        // state instead disables the confirm button.
        if (stopBusy.value && stopPreview.value == null) {
            Text("Рассчитываем стоимость\u2026", color = markRoad, fontSize = 14.sp, fontFamily = markManrope)
        }
        stopPreview.value?.let { data ->
            val rs = data.optJSONArray("route_stops")
            val idx = data.optInt("route_stop_index", 0)
            // The highest valid stop index. It is 0 when route_stops is absent (1 - 1) and -1 for
            // an empty array, which the next line raises to 0.
            val last = (rs?.length() ?: 1) - 1
            // Clamps the server index into range, so an index of 5 with three stops selects stop
            // 2.
            val ii = idx.coerceIn(0, last.coerceAtLeast(0))
            // The stop's own label is used if it is not blank, then the via label, then a generic
            // word. The via label is not checked for blank.
            val label =
                rs?.optJSONObject(ii)?.optString("label")?.takeIf { it.isNotBlank() }
                    ?: data.optJSONObject("via")?.optString("label")
                    ?: "Остановка"
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(markField, RoundedCornerShape(17.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        label,
                        color = markInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = markManrope,
                        maxLines = 1,
                    )
                    Text("Новая стоимость", color = markRoad, fontSize = 12.sp, fontFamily = markManrope)
                }
                Text(
                    "${data.optInt("fare_kopecks") / 100} ₽",
                    color = markInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope,
                )
            }
            MarkPrimaryButton(
                "Подтвердить",
                enabled = !stopBusy.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    stopBusy.value = true
                    scope.launch { stopLiveTrip(session, orderId, data, live, showStopConfirm, stopError, stopBusy) }
                },
            )
        }
        // Nothing in this sheet clears stopError, so a message stays visible through later
        // successful confirms until the caller resets it.
        stopError.value?.let { msg ->
            Text(msg, color = markDanger, fontSize = 13.sp, fontFamily = markManrope)
        }
    }
}
