/*
 * The four cards DriverShiftContent picks from: the pending offer with its countdown, the active
 * trip with its next step, the online idle card and the offline card. They only draw what they
 * are given and hand taps to their callbacks; TripCard names the step it asks for ("arrived",
 * "start" or "finish") from the order status.
 */
package ru.callerex.app.ui.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.MarkPulseDot
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Lays out the offer found under driver/live's "offer": a title row with the seconds left, the
 * fare, the route, the distance to pickup when it is known, and accept and decline buttons.
 */
@Composable
internal fun OfferCard(
    offer: JSONObject,
    nowMillis: Long,
    busy: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // A missing "order" becomes an empty object, so the optString reads below give empty strings
    // instead of throwing, and the route line then shows only the arrow.
    val order = offer.optJSONObject("order") ?: JSONObject()
    // Null when expires_at is absent or fails to parse, and the seconds label is then left out.
    val left = offerSecondsLeft(offer, nowMillis)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CardTitle("Новый заказ", Modifier.weight(1f))
            if (left != null) CardTitle("$left с")
        }
        // The offer's own fare wins, and the order's fare is the fallback. With neither, the line
        // is empty.
        CardLine(offer.optString("fare", order.optString("fare")), bold = true)
        CardLine("${order.optString("pickup")} → ${order.optString("destination")}")
        // Absent (or null) when the server has no position of the car yet.
        if (offer.has("pickup_distance_m") && !offer.isNull("pickup_distance_m")) {
            CardLine("До посадки ${formatMeters(offer.optInt("pickup_distance_m"))}")
        }
        // Both buttons are disabled while busy, the same flag runAction holds during a request.
        MarkPrimaryButton("Принять", enabled = !busy, onClick = onAccept)
        MarkPrimaryButton("Отказаться", enabled = !busy, filled = false, onClick = onDecline)
    }
}

/** order is the whole driver/live object; the order itself is its "order". */
@Composable
internal fun TripCard(
    order: JSONObject,
    busy: Boolean,
    detailsExpanded: Boolean,
    onCancel: () -> Unit,
    onStep: (String) -> Unit,
) {
    // A missing "order" gives an empty object here too, so every detail line below prints empty
    // strings rather than failing.
    val info = order.optJSONObject("order") ?: JSONObject()
    val status = order.optString("status")
    val onTrip = status == "IN_PROGRESS"
    // The status picks the title, button label and step together. DRIVER_ARRIVED asks for "start"
    // and IN_PROGRESS for "finish". Any other value, DRIVER_ARRIVING or an empty string included,
    // asks for "arrived".
    val (title, stepLabel, step) = when (status) {
        "DRIVER_ARRIVED" -> Triple("Ждём пассажира", "Начать поездку", "start")
        "IN_PROGRESS" -> Triple("В пути", "Завершить поездку", "finish")
        else -> Triple("Едем к пассажиру", "На месте", "arrived")
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CardTitle(title)
        // Before the trip starts the headline is the pickup; once the status is IN_PROGRESS it
        // switches to the destination.
        CardLine(if (onTrip) info.optString("destination") else info.optString("pickup"), bold = true)
        if (detailsExpanded) {
            CardLine("${info.optString("passenger_name")} · ${info.optString("passenger_phone")}")
            CardLine("${info.optString("pickup")} → ${info.optString("destination")}")
            CardLine("${info.optString("fare")} · ${info.optString("payment")}")
            // optString gives "" for a missing key, so the comment line appears only for a
            // non-blank value.
            info.optString("pickup_comment").takeIf { it.isNotBlank() }?.let { CardLine("Комментарий: $it") }
        }
        MarkPrimaryButton(stepLabel, enabled = !busy, onClick = { onStep(step) })
        MarkPrimaryButton("Отменить", enabled = !busy, danger = true, onClick = onCancel)
    }
}

/** live is the driver/live object; only its vehicle is shown. */
@Composable
internal fun OnlineIdleCard(
    live: JSONObject?,
    busy: Boolean,
    onGoOffline: () -> Unit,
) {
    // Null when live is null or has no vehicle object, and the car line is then skipped.
    val vehicle = live?.optJSONObject("vehicle")
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MarkPulseDot()
            CardTitle("Вы на линии")
        }
        CardLine("Ждём заказ рядом с вами.")
        if (vehicle != null) CardLine("${vehicle.optString("make_model")} · ${vehicle.optString("plate")}")
        MarkPrimaryButton("Уйти с линии", enabled = !busy, filled = false, onClick = onGoOffline)
    }
}

@Composable
internal fun OfflineCard(
    busy: Boolean,
    hasFix: Boolean,
    onGoOnline: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        CardTitle("Вы не на линии")
        // hasFix changes only the hint text; the button is disabled by busy alone.
        CardLine(if (hasFix) "Геопозиция есть — можно выходить на линию." else "Нет геопозиции — нажмите кнопку локации.")
        MarkPrimaryButton("Выйти на линию", enabled = !busy, onClick = onGoOnline)
    }
}

@Composable
private fun CardTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = markInk, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
}

@Composable
private fun CardLine(text: String, bold: Boolean = false) {
    // Bold lines are larger and in the ink colour; the others are smaller and in the road colour.
    Text(
        text,
        Modifier.fillMaxWidth(),
        color = if (bold) markInk else markRoad,
        fontSize = if (bold) 17.sp else 14.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
        fontFamily = markManrope,
    )
}
