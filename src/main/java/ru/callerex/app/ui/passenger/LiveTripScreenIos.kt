/*
 * The passenger's live trip screen, LiveTripScreenIos, and the pieces it is built from: the demo
 * snapshot, the cancel sheet, the driver cards, the rating block, the live map, the location
 * request flow, the trip details sheet, the ride picker and the payment sheet. The screen owns
 * every state holder and hands them to the pieces, which only draw from their arguments and write
 * back through the holders they are given.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.driver.DriverEtaStrip
import ru.callerex.app.ui.driver.driverEtaFromLive
import ru.callerex.app.ui.map.MarkCarMotion
import ru.callerex.app.ui.map.MarkLiveMapArt
import ru.callerex.app.ui.map.MarkLocation
import ru.callerex.app.ui.map.markLiveMapView
import ru.callerex.app.ui.map.paintMarkTrip
import ru.callerex.app.ui.theme.MarkBurgerButton
import ru.callerex.app.ui.theme.MarkLocateButton
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.MarkSoftLime
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markHairline
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markInkSoft
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad
import ru.callerex.app.ui.theme.markSteel
import ru.callerex.app.ui.theme.markTextOnAccent

/*
 * Turns a phase name into a fixed demo snapshot for the passenger live-trip screen. Per-phase
 * values are picked from parallel when tables and written as JSON text fragments. The fragments
 * are spliced into one JSON string, which is parsed into a JSONObject. No state is shared between
 * calls.
 */
// Builds the demo passenger snapshot JSON for the live trip screen from a raw phase name.
private fun passengerDemoSnapshot(rawPhase: String?): JSONObject {
    val allowed = setOf("search", "pickup", "arrived", "trip", "trip_stop", "done", "cancelled")
    // Null or unlisted names fall back to "pickup", so phase is always one of the seven allowed
    // values. For example, "boarding" becomes "pickup".
    val phase = rawPhase.takeIf { it in allowed } ?: "pickup"
    val hasStop = phase == "trip_stop"
    // Since phase is always allowed, the else branches here and in title, text and minutes are
    // never reached; they repeat the pickup values.
    val status = when (phase) {
        "search" -> "SEARCHING"
        "pickup" -> "DRIVER_ARRIVING"
        "arrived" -> "DRIVER_ARRIVED"
        "trip" -> "IN_PROGRESS"
        "trip_stop" -> "IN_PROGRESS"
        "done" -> "COMPLETED"
        "cancelled" -> "CANCELLED"
        else -> "DRIVER_ARRIVING"
    }
    val title = when (phase) {
        "search" -> "Ищем машину"
        "pickup" -> "Через 4 мин приедет"
        "arrived" -> "Водитель на месте"
        "trip" -> "В пути ещё 24 мин"
        "trip_stop" -> "В пути ещё 24 мин"
        "done" -> "Поездка завершена"
        "cancelled" -> "Заказ отменён"
        else -> "Через 4 мин приедет"
    }
    val text = when (phase) {
        "search" -> "Подбираем ближайшего водителя…"
        "pickup" -> "Водитель едет к вам по дороге."
        "arrived" -> "Можно садиться."
        "trip" -> "До конца маршрута по дороге."
        "trip_stop" -> "До конца маршрута по дороге."
        "done" -> "Спасибо, что выбрали MARK."
        "cancelled" -> "Можно оформить новую поездку."
        else -> "Водитель едет к вам по дороге."
    }
    val minutes = when (phase) {
        "search" -> 0
        "pickup" -> 4
        "arrived" -> 0
        "trip" -> 24
        "trip_stop" -> 24
        "done" -> 0
        "cancelled" -> 0
        else -> 4
    }
    val carHeadingPickup = "{\"latitude\":63.437232,\"longitude\":48.738065,\"heading\":224.0,\"speed_mps\":8.2}"

    // Missing objects are the literal text null because they are spliced unquoted into the JSON,
    // where they parse as JSON null.
    val driver = if (phase == "search") "null" else {
        "{\"name\":\"Иван Петров\",\"phone\":\"+70000000000\",\"car\":\"Белый седан\",\"plate\":\"А 123 МР\"}"
    }
    val car = when (phase) {
        "search" -> "null"
        "done" -> "null"
        "cancelled" -> "null"
        "arrived" -> "{\"latitude\":63.432029,\"longitude\":48.709655,\"heading\":224.0,\"speed_mps\":0.0}"
        "trip" -> "{\"latitude\":63.450858,\"longitude\":48.745160,\"heading\":41.24,\"speed_mps\":14.2}"
        "trip_stop" -> "{\"latitude\":63.450858,\"longitude\":48.745160,\"heading\":41.24,\"speed_mps\":14.2}"
        else -> carHeadingPickup
    }
    // The pickup line runs from the pickup car position to the pickup point. The else branch
    // serves both trip phases; its line runs from the trip car position to the destination
    // coordinates.
    val approach = when (phase) {
        "search" -> "null"
        "done" -> "null"
        "cancelled" -> "null"
        "arrived" -> "{\"meters\":0,\"line\":[[63.432029,48.709655],[63.432030,48.709656]]}"
        "pickup" -> "{\"meters\":2400,\"line\":[[63.437232,48.738065],[63.429607,48.733517],[63.432029,48.709655]]}"
        else -> "{\"meters\":18400,\"line\":[[63.450858,48.745160],[63.474159,48.790918],[63.466210,48.843391],[63.456009,48.894491]]}"
    }
    // Each fragment starts with a comma because it is appended right after destination_longitude
    // inside the order object. via_reached is false in both cases.
    val stopFragment = if (hasStop) {
        ""","via":{"label":"Улица Мира, 8 · Кослан","latitude":63.474159,"longitude":48.790918},"via_reached":false"""
    } else {
        ""","via":null,"via_reached":false"""
    }
    // A trip with an intermediate stop is still reported as the plain "trip" phase.
    val reportedPhase = if (hasStop) "trip" else phase

    // fare_kopecks 145000 equals 1450 rubles, matching the top-level fare of "1 450 ₽".
    val orderJson = """
      {"id":"passenger-map-demo","status":"$status","fare_kopecks":145000,
         "pickup":"Советская улица, 23 · Усогорск","destination":"Центральная улица, 120 · Кослан","payment_method":"CASH",
         "pickup_latitude":63.432029,"pickup_longitude":48.709655,
         "destination_latitude":63.456009,"destination_longitude":48.894491$stopFragment}
    """.trimIndent()

    // The route passes through the pickup point, the trip car position, the stop and the
    // destination. Its newlines are ordinary JSON whitespace.
    val fullRoute = "[[63.432029,48.709655],[63.430011,48.714694],[63.429607,48.733517],\n" +
        "         [63.443491,48.740685],[63.450858,48.745160],[63.474159,48.790918],\n" +
        "         [63.466210,48.843391],[63.456009,48.894491]]"

    // Title and text sit unescaped inside quotes, so they must contain no quotes or backslashes,
    // or the constructor throws JSONException.
    return JSONObject(
        """
      {"id":"passenger-map-demo","status":"$status","phase":"$reportedPhase",
       "title":"$title","text":"$text","minutes":$minutes,"fare":"1 450 ₽",
       "pickup":"Советская улица, 23 · Усогорск","destination":"Центральная улица, 120 · Кослан","payment":"Наличные",
       "driver":$driver,"car":$car,"approach":$approach,
       "order":$orderJson,
       "route":$fullRoute}
    """.trimIndent(),
    )
}

/*
 * Renders the passenger's cancel-order confirmation as a stateless Compose column. The caller owns
 * the reason text, the in-progress flag and the error message, and gets edits, close taps and
 * confirm taps back through callbacks. Typed text goes out through onReasonChange and only shows
 * once the caller passes it back as reason. While isCancelling is true, the confirm button is
 * disabled and shows a spinner, so further taps never reach onCancel.
 */
// Draws the cancel-order sheet: a title row with a close button,
// a hint line, an optional input field, an optional error line and a confirm button.
@Composable
internal fun CancelSheet(
    reason: String,
    canWriteReason: Boolean,
    onReasonChange: (String) -> Unit,
    isCancelling: Boolean,
    error: String?,
    onClose: () -> Unit,
    onCancel: () -> Unit,
) {
    // The keyboard and navigation-bar insets are applied before the fixed paddings. This lifts the
    // whole sheet above the keyboard while a reason is typed, and keeps the 18 dp sides and 28 dp
    // bottom on top of those insets.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all width the close button leaves free. The 44 dp button
            // stays pinned at the right edge, and a long title wraps instead of pushing it out.
            Text(
                text = "Отменить заказ?",
                modifier = Modifier.weight(1f),
                color = markInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
            // The 44 dp circle minus 13 dp padding on each side leaves exactly 18 dp for the icon
            // (13 + 18 + 13 = 44).
            Surface(
                onClick = onClose,
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = markField,
            ) { SheetIcon(PassengerIcon.Close, markInk, Modifier.padding(13.dp).size(18.dp)) }
        }
        Text(
            text = "Если машина уже подана, отмена может быть платной.",
            color = markRoad,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = markManrope,
        )
        // Without canWriteReason no field is drawn, and onReasonChange is never called from this
        // sheet.
        if (canWriteReason) {
            // The field is controlled. It always displays the reason parameter, so a caller that
            // ignores onReasonChange leaves the text unchanged.
            BasicTextField(
                value = reason,
                onValueChange = onReasonChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(markField, RoundedCornerShape(18.dp))
                        .padding(14.dp),
                textStyle =
                    TextStyle(
                        color = markInk,
                        fontSize = 15.sp,
                        fontFamily = markManrope,
                    ),
                cursorBrush = SolidColor(markInk),
                decorationBox = { inner ->
                    if (reason.isEmpty()) {
                        // The placeholder is drawn before inner() so it sits beneath the text
                        // layer. It vanishes once reason turns non-empty, which happens after the
                        // caller stores the first typed character.
                        Text("Причина", color = markRoad.copy(alpha = 0.70f), fontSize = 15.sp, fontFamily = markManrope)
                    }
                    inner()
                },
            )
        }
        // Null, empty and whitespace-only errors all hide the line, so the caller can clear it
        // either way.
        if (!error.isNullOrBlank()) Text(error, color = markDanger, fontSize = 12.sp, fontFamily = markManrope)
        Surface(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !isCancelling,
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, markDanger.copy(alpha = .24f)),
        ) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The spinner replaces the label inside the fixed 56 dp button, so the sheet's
                // height does not change while cancelling.
                if (isCancelling) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = markDanger)
                else Text("Подтвердить отмену", color = markDanger, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
            }
        }
    }
}

/** The icons the parity sheets draw through SheetIcon. */
private enum class PassengerIcon(val vector: ImageVector) {
    Close(Icons.Rounded.Close),
}

@Composable
private fun SheetIcon(icon: PassengerIcon, tint: Color, modifier: Modifier = Modifier) {
    Icon(icon.vector, contentDescription = null, modifier = modifier, tint = tint)
}

/*
 * Draws the driver section of a live passenger trip as Compose cards: a small pill badge and a
 * generic card with title, badge, details and an optional action. Every text uses
 * markManrope and the markInk, markRoad, markField and markAccent theme colors. No state is held
 * here; each composable redraws from its arguments.
 */
// ── Driver block ───────────────────────────

@Composable
private fun DriverBadge(label: String, modifier: Modifier = Modifier) {
    // Corners of 99.dp are larger than half of any single-line pill height, so the shape draws as
    // a capsule. Padding comes last in the chain so the background and border cover the padded
    // area too.
    Text(
        text = label,
        modifier = modifier
            .background(Color(0x1454BD88), RoundedCornerShape(99.dp))
            .border(1.dp, Color(0x6654BD88), RoundedCornerShape(99.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color(0xFF008A52),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = markManrope
    )
}

/**
 * Each of badge, details and actionText is optional: a blank string hides its element rather than
 * showing an empty box.
 */
@Composable
private fun DriverCard(
    title: String,
    badge: String,
    details: String,
    actionText: String,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(markField, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The text column takes weight(1f), so it fills whatever width the action button leaves
        // and long titles wrap instead of pushing the button off the card.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = markInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
                if (badge.isNotBlank()) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .background(markField, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = markInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = markManrope
                    )
                }
                if (details.isNotBlank()) {
                    Text(
                        text = details,
                        color = markRoad,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = markManrope
                    )
                }
            }
            // onAction receives the action text itself, so one callback can tell apart cards that
            // carry different actions.
            if (actionText.isNotBlank()) {
                // RoundedCornerShape(50) takes a percent, giving a capsule whatever the button's
                // height.
                Surface(
                    onClick = { onAction(actionText) },
                    shape = RoundedCornerShape(50),
                    color = markAccent
                ) {
                }
            }
        }
    }
}

/*
 * Draws the passenger's post-trip rating card, switching between an editable mode and a locked
 * mode depending on whether `rating` is null. The caller owns both numbers: star taps report the
 * tapped index through `onRatingSelected`, and `value` is expected to come back as the pending
 * selection. `onSubmit` passes no argument, so the caller sends its own pending value. `isSending`
 * only disables the button and changes its label.
 */
// Rating block: a prompt, five selectable stars, a rating label and a submit button.
// Once a rating has been given, the stars are locked and a thank-you message is shown.
@Composable
internal fun RatingBlock(
    value: Int,
    rating: Int?,
    isSending: Boolean,
    onRatingSelected: (Int) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The confirmed rating takes priority over the pending one. For example, value 2 with rating 5
    // fills five stars, and value 0 with rating null fills none.
    val displayed = rating ?: value
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MarkSoftLime, RoundedCornerShape(24.dp))
            .padding(horizontal = if (rating != null) 14.dp else 12.dp)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The checkmark appears only in the locked state.
        if (rating != null) {
            Text("✓", color = markInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            text = if (rating != null) "Спасибо за оценку" else "Как прошла поездка?",
            color = markInk,
            fontSize = if (rating != null) 18.sp else 19.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope,
        )
        // The hint line shows only while no rating is confirmed.
        if (rating == null) {
            Text(
                text = "Оцените водителя — это займёт секунду",
                color = markRoad,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = markManrope,
                textAlign = TextAlign.Center,
            )
        }
        // A tile is drawn dark when its index is at most `displayed`. With displayed 3, tiles 1 to
        // 3 are dark and tiles 4 and 5 stay translucent white. Once rated, the Surface is disabled
        // and the onClick guard also drops taps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            (1..5).forEach { star ->
                Surface(
                    onClick = { if (rating == null) onRatingSelected(star) },
                    modifier = Modifier.size(44.dp),
                    enabled = rating == null,
                    shape = RoundedCornerShape(14.dp),
                    color = if (star <= displayed) markInk else Color.White.copy(alpha = 0.82f),
                ) {
                    RatingStarIcon(
                        star = star,
                        selected = star <= displayed,
                    )
                }
            }
        }
        // The label comes from `ratingLabel` for the same count that fills the stars.
        Text(
            text = ratingLabel(displayed),
            color = if (rating != null) markRoad else markInk,
            fontSize = 13.sp,
            fontWeight = if (rating != null) FontWeight.Bold else FontWeight.ExtraBold,
            fontFamily = markManrope,
        )
        // The button is removed after rating. While `isSending` is true it cannot be pressed, so
        // `onSubmit` cannot fire again until sending ends.
        if (rating == null) {
            MarkPrimaryButton(
                text = if (isSending) "Отправляем…" else "Отправить оценку",
                enabled = !isSending,
                onClick = onSubmit,
            )
        }
    }
}

/** The star of one rating tile: accent on the dark filled tile, road grey on the light one. */
@Composable
private fun RatingStarIcon(star: Int, selected: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Star, contentDescription = "Оценка $star", tint = if (selected) markAccent else markRoad, modifier = Modifier.size(22.dp))
    }
}

/*
 * Builds private Compose pieces for a passenger's live-trip screen: a trip details card, a
 * tappable action chip and a rating-to-caption mapping. The details card holds no state of its
 * own. It renders the route and price from plain strings and leaves the support message to the
 * caller, reporting each edit through onSupportMessageChange and each send through onSendSupport.
 * The caller therefore owns both the text and the sending flag. Captions use markRoad, values use
 * markInk, and all text uses the markManrope font family.
 */
/**
 * Lays out the route, the price and the support form in one padded rounded card. The caller must
 * pass the latest supportMessage back in, because the field shows only the value it is given.
 */
@Composable
private fun DetailsBlock(
    fromAddress: String,
    toAddress: String,
    viaAddress: String,
    pricePrimary: String,
    priceSecondary: String,
    supportMessage: String,
    onSupportMessageChange: (String) -> Unit,
    isSupportSending: Boolean,
    onSendSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(markField, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Откуда", color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(fromAddress, color = markInk, fontFamily = markManrope, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Куда", color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(toAddress, color = markInk, fontFamily = markManrope, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The stop line appears only when viaAddress is not blank, so a string of only spaces is
        // treated as no stop.
        if (viaAddress.isNotBlank()) {
            Text(
                "Остановка: $viaAddress",
                color = markInk,
                fontFamily = markManrope,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Both price strings are shown as given on one line, joined by a middle dot, with no
        // formatting applied here.
        Text("$pricePrimary · $priceSecondary", color = markInk, fontFamily = markManrope, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Цена зафиксирована", color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Medium)

        Text("Поддержка", modifier = Modifier.padding(top = 6.dp), color = markInk, fontFamily = markManrope, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        BasicTextField(
            value = supportMessage,
            onValueChange = onSupportMessageChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(14.dp),
            textStyle = TextStyle(color = markInk, fontFamily = markManrope, fontSize = 15.sp),
            cursorBrush = SolidColor(markInk),
            decorationBox = { innerTextField ->
                Box {
                    // Placeholder shown while the message is empty
                    if (supportMessage.isEmpty()) {
                        // The placeholder check uses isEmpty, so typing a single space hides the
                        // placeholder even though the send button still treats that text as blank.
                        Text("Сообщение", color = markRoad, fontFamily = markManrope, fontSize = 15.sp)
                    }
                    // The inner field is drawn after the placeholder inside the same Box, so the
                    // cursor and the typed text sit on top of the placeholder.
                    innerTextField()
                }
            },
        )
        // The button is disabled while the message is blank or a send is in progress. This blocks
        // empty messages and repeated taps, but only if the caller sets isSupportSending during
        // the send.
        MarkPrimaryButton(
            "Написать",
            onClick = onSendSupport,
            enabled = supportMessage.isNotBlank() && !isSupportSending,
        )
    }
}

/**
 * The chip has a fixed height of 44 dp and the Surface handles the click. Its width comes from the
 * caller's modifier, and the label is centred within that width.
 */
@Composable
private fun ActionChip(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = markField,
        modifier = modifier.height(44.dp),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text(label, color = markInk, fontFamily = markManrope, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Maps a star rating to its caption. Any value outside 1 to 4, such as 0 or 6, gets the same
 * caption as 5.
 */
private fun ratingLabel(value: Int): String = when (value) {
    1 -> "Очень плохо"
    2 -> "Так себе"
    3 -> "Нормально"
    4 -> "Хорошо"
    5 -> "Отличная поездка"
    else -> "Отличная поездка"
}

/*
 * Shows a live taxi trip on an osmdroid map inside Compose, and turns JSON coordinate pairs into
 * map points. LiveTripMap builds the map once and keeps a car-motion helper in a remembered
 * one-slot array. On every update it clears old route lines and markers, repaints the trip, moves
 * the car, and then decides whether to move the camera. A remembered fit key records the last
 * camera decision, so the camera moves only when the inputs behind that key change. A "locate:"
 * key pins the camera on the user.
 */
@Composable
private fun LiveTripMap(
    pickupLatitude: Double?,
    pickupLongitude: Double?,
    destinationLatitude: Double?,
    destinationLongitude: Double?,
    carLatitude: Double?,
    carLongitude: Double?,
    carHeading: Float?,
    carSkin: String?,
    approachPoints: List<GeoPoint>,
    routePoints: List<GeoPoint>,
    routeTrail: List<GeoPoint> = emptyList(),
    stopPoints: List<GeoPoint> = emptyList(),
    isSearching: Boolean = false,
    orderArrived: Boolean,
    locateSignal: Int = 0,
    userLat: Double? = null,
    userLng: Double? = null,
    userBearing: Float? = null,
    defaultPoint: GeoPoint,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // One-slot arrays hold mutable references across recompositions. Writing to them does not
    // trigger recomposition, unlike state objects.
    val motionRef = remember { arrayOfNulls<MarkCarMotion>(1) }
    val lastFitKey = remember { arrayOfNulls<String>(1) }
    val lastLocateSignal = remember { mutableIntStateOf(0) }
    // The factory ignores its own Context argument and uses the composition context. It creates
    // the map at zoom 15.5 and attaches the car motion, so the first update finds the helper
    // ready.
    val buildView = remember(context, defaultPoint) {
        { _: Context ->
            markLiveMapView(context, 15.5, defaultPoint).also { map ->
                motionRef[0] = MarkCarMotion(map)
            }
        }
    }
    // Pauses and detaches the map when the view leaves composition. runCatching swallows any
    // failure so that release never throws.
    val onRelease = remember {
        { view: MapView ->
            runCatching {
                view.onPause()
                view.onDetach()
            }
            Unit
        }
    }

    // Every update removes all polylines and every marker except the car before paintMarkTrip
    // redraws them. Without this, overlays would pile up. The car marker is kept so its ongoing
    // motion is not reset.
    AndroidView(
        factory = { ctx: Context -> buildView(ctx) },
        modifier = modifier,
        onRelease = onRelease,
        update = { view: MapView ->
            view.onResume()
            val motion = motionRef[0] ?: MarkCarMotion(view).also { motionRef[0] = it }
            motion.setSkin(carSkin.orEmpty())
            val carMarker = motion.marker
            view.overlays.removeAll { overlay ->
                overlay is Polyline || (overlay is Marker && overlay != carMarker)
            }
            view.paintMarkTrip(
                routePoints,
                routeTrail,
                pickupLatitude,
                pickupLongitude,
                destinationLatitude,
                destinationLongitude,
                searching = isSearching,
                gpsLat = userLat,
                gpsLon = userLng,
            )
            // Stops get numbered pins over the route, in route order.
            stopPoints.forEachIndexed { i, p -> view.overlays.add(MarkLiveMapArt.stopMarker(view, p.latitude, p.longitude, i + 1)) }
            if (carLatitude != null && carLongitude != null) {
                motion.retarget(carLatitude, carLongitude, carHeading, path = approachPoints)
                motion.elevate()
            }
            if (locateSignal > 0 && locateSignal != lastLocateSignal.intValue &&
                userLat != null && userLng != null
            ) {
                // Runs only when a positive signal differs from the last one handled and the user
                // position is known. For example, a signal change from 0 to 1 animates to the
                // user at zoom 16 over 650 ms. A later update still at 1 falls through to the
                // else branch.
                lastLocateSignal.intValue = locateSignal
                // A "locate:" key keeps later updates from moving the camera off the user.
                lastFitKey[0] = "locate:$locateSignal"
                view.controller.animateTo(GeoPoint(userLat, userLng), 16.0, 650L)
            } else {
                // A route counts only with at least two points. The car position is added last, so
                // points.last() is the car only when trip coordinates exist.
                val points = ArrayList<GeoPoint>()
                if (routePoints.size >= 2) {
                    points += routePoints
                }
                if (pickupLatitude != null && pickupLongitude != null) {
                    points += GeoPoint(pickupLatitude, pickupLongitude)
                }
                if (destinationLatitude != null && destinationLongitude != null) {
                    points += GeoPoint(destinationLatitude, destinationLongitude)
                }
                if (carLatitude != null && carLongitude != null) {
                    points += GeoPoint(carLatitude, carLongitude)
                }
                // The key uses sizes and latitudes only. A longitude-only change does not refit,
                // and car movement never changes the key.
                val nextFitKey = "${routePoints.size}:${routeTrail.size}:$pickupLatitude:$destinationLatitude:$orderArrived:$isSearching"
                // While searching, the camera zooms to the pickup at 17.5 once per key. A
                // "locate:" key blocks this branch and the next one for good.
                if (lastFitKey[0] != nextFitKey && isSearching && pickupLatitude != null && pickupLongitude != null &&
                    lastFitKey[0]?.startsWith("locate:") != true
                ) {
                    lastFitKey[0] = nextFitKey
                    val pickupPoint = GeoPoint(pickupLatitude, pickupLongitude)
                    view.controller.setZoom(17.5)
                    view.controller.animateTo(pickupPoint)
                    view.invalidate()
                    return@AndroidView
                }
                if (lastFitKey[0] != nextFitKey && points.size >= 2 && lastFitKey[0]?.startsWith("locate:") != true) {
                    lastFitKey[0] = nextFitKey
                    val box = BoundingBox.fromGeoPoints(points)
                    // Posted so it runs after layout; a view with zero size skips the fit.
                    view.post {
                        if (view.width > 0 && view.height > 0) {
                            val driverPoint = points.last()
                            // If both spans are under 0.0007 degrees, the fit would zoom in very
                            // tightly, so a fixed zoom of 17 on the last point is used instead.
                            // Otherwise the box is fitted with a 96-pixel border.
                            val nearlySamePlace =
                                box.latitudeSpan < 0.0007 && box.longitudeSpan < 0.0007
                            if (nearlySamePlace) {
                                view.controller.setZoom(17.0)
                                view.controller.animateTo(driverPoint)
                            } else {
                                view.zoomToBoundingBox(box, false, 96)
                            }
                        }
                    }
                    view.invalidate()
                    return@AndroidView
                }
                // This point is reached only when fewer than two points are known and no fit has
                // happened yet, for example when only the car is known. The map is then centred on
                // the car at zoom 16.
                if (
                    lastFitKey[0] == null &&
                    carLatitude != null &&
                    carLongitude != null
                ) {
                    lastFitKey[0] = nextFitKey
                    view.controller.setZoom(16.0)
                    view.controller.setCenter(GeoPoint(carLatitude, carLongitude))
                }
            }
            view.invalidate()
        },
    )
}

/**
 * Returns an empty list for null or fewer than two entries. Entries that are not arrays, or pairs
 * shorter than two, are skipped, so the result may hold fewer than two points. The first value in
 * each pair is the latitude. optDouble yields NaN for a missing or non-numeric value.
 */
private fun parseLiveRoute(arr: JSONArray?): List<GeoPoint> {
    if (arr == null || arr.length() < 2) return emptyList()
    val out = ArrayList<GeoPoint>(arr.length())
    for (i in 0 until arr.length()) {
        val pair = arr.optJSONArray(i) ?: continue
        if (pair.length() >= 2) {
            out += GeoPoint(pair.optDouble(0), pair.optDouble(1))
        }
    }
    return out
}

/*
 * Renders a one-row driver summary for a passenger's ongoing trip: a car picture chosen by skin, a
 * thin divider, the driver's name, vehicle and plate, then circular action buttons. Callers pass
 * plain strings and three callbacks. The card holds no state and only decides what to show, so
 * blank fields hide or replace parts of it. Every button goes through the shared round action
 * helper, which wraps an icon in a clickable circular surface.
 */
// Compact driver card of the passenger live trip screen with its round action buttons.
@Composable
internal fun CompactDriverCard(
    driverName: String,
    plate: String,
    vehicle: String,
    phone: String,
    skin: String,
    onCall: (String) -> Unit,
    onShare: () -> Unit,
    onOrderAnother: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is at least 70dp tall, so the 68dp car image fits with a little slack; taller
    // content can still make the row grow.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The skin string is passed to MarkLiveMapArt.skinResource, and its result is loaded as a
        // drawable resource for the picture.
        Image(
            painter = painterResource(MarkLiveMapArt.skinResource(skin)),
            contentDescription = "Автомобиль водителя",
            modifier = Modifier.size(width = 54.dp, height = 68.dp),
        )
        // A thin vertical divider, 52dp tall, drawn in the road colour at 20% opacity, separates
        // the image from the text.
        Box(
            Modifier
                .width(1.dp)
                .height(52.dp)
                .background(markRoad.copy(alpha = .20f))
        )
        // weight(1f) gives this column all the width left after the fixed-size image, divider and
        // 44dp buttons, so a long name is cut to one line instead of pushing the buttons off the
        // row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(driverName, color = markInk, fontFamily = markManrope, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            // A blank vehicle string, such as "" or "  ", shows the fallback label instead of an
            // empty line.
            Text(vehicle.ifBlank { "Автомобиль" }, color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // The plate appears as a chip only when it is non-blank. A 99dp corner radius exceeds
            // half the chip height, so both ends stay fully round. The background comes before the
            // padding, so the fill covers the padded area.
            if (plate.isNotBlank()) Text(plate, color = markInk, fontFamily = markManrope, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, modifier = Modifier.background(markField, RoundedCornerShape(99.dp)).padding(horizontal = 7.dp, vertical = 3.dp))
        }
        RoundActionButton(
            label = "Заказать ещё такси",
            icon = Icons.Outlined.Add,
            contentDescription = "Заказать ещё такси",
            onClick = onOrderAnother,
        )
        // The call button is left out when no phone is known, which leaves two buttons. When it is
        // shown, it passes the phone string to onCall rather than dialling itself.
        if (phone.isNotBlank()) {
            RoundActionButton(
                label = "Позвонить",
                icon = Icons.Outlined.Call,
                contentDescription = "Позвонить",
                onClick = { onCall(phone) },
            )
        }
        RoundActionButton(
            label = "Поделиться",
            icon = Icons.Outlined.Share,
            contentDescription = "Поделиться",
            onClick = onShare,
        )
    }
}

@Composable
internal fun RoundActionButton(label: String, icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Giving Surface an onClick makes the whole 44dp circle the touch target.
    // RoundedCornerShape(50) means 50 percent corners, which turns the square into a circle.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(50),
        color = markField,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The 20dp icon is centred, leaving a 12dp margin on each side inside the 44dp circle.
            Icon(icon, contentDescription = contentDescription, tint = markInk, modifier = Modifier.size(20.dp))
        }
    }
}

/*
 * Two flows on the Compose state holders of the live trip screen: picking a pickup point and
 * handling the location permission result. A location request first checks locationBusy. If an
 * address is given, it writes coordinates directly. Otherwise it marks the request busy, clears
 * the error, and either asks for permissions or fetches the current location in a coroutine. The permission result handler and the request handler both pass
 * fetchCurrentLocation the same pending lat, lng, address query, signal, error and busy holders.
 */
private fun onLocationPermissionResult(
    context: Context, scope: CoroutineScope, permissionPendingAddressQuery: MutableState<String?>, permissionPendingLat: MutableState<Double?>, permissionPendingLng: MutableState<Double?>, permissionPendingSignal: MutableIntState, locationError: MutableState<String?>, locationBusy: MutableState<Boolean>, result: Map<String, Boolean>,
) {
    // Continue if any permission was granted now or one is already held.
    val granted = result.values.any { it }
    // The handler stops only when both conditions fail, so denying the dialog still proceeds if
    // the permission is already held. On stop, locationBusy must be cleared here: the request
    // handler set it to true before launching the dialog, and leaving it set would make every
    // later request return at once.
    if (!granted && !MarkLocation.hasPermission(context)) { locationBusy.value = false; locationError.value = "Разрешите геолокацию в настройках телефона."; return }
    // The fetch runs in the caller's scope, so this callback returns immediately and the fetch is
    // cancelled together with that scope.
    scope.launch {
        fetchCurrentLocation(context, permissionPendingLat, permissionPendingLng, permissionPendingAddressQuery, permissionPendingSignal, locationError, locationBusy)
    }
    return
}

private fun requestLocation(
    trimmedAddress: String?, preferredLat: Double?, fallbackLat: Double?, preferredLng: Double?, fallbackLng: Double?, context: Context, permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope, locationBusy: MutableState<Boolean>, permissionPendingLat: MutableState<Double?>, permissionPendingLng: MutableState<Double?>, permissionPendingSignal: MutableIntState, locationError: MutableState<String?>, permissionPendingAddressQuery: MutableState<String?>,
) {
    // While a permission dialog or fetch is in flight, further requests do nothing, including ones
    // that carry an address.
    if (locationBusy.value) return
    if (trimmedAddress != null) {
        // Without any known coordinates a fixed default point is used.
        permissionPendingLat.value = preferredLat ?: fallbackLat ?: 63.432029
        permissionPendingLng.value = preferredLng ?: fallbackLng ?: 48.709655
        // The counter is raised after both coordinates are written, so anything keyed on it sees a
        // new value even when the same point is chosen twice. This branch never touches
        // locationBusy or locationError.
        permissionPendingSignal.intValue += 1
        return
    }
    // Busy is set before the permission check so that a second request while the system dialog is
    // open is ignored. The same holder is handed to fetchCurrentLocation and used by the
    // permission result handler, which clears it when permission is missing.
    locationBusy.value = true
    locationError.value = null
    if (!MarkLocation.hasPermission(context)) {
        // No fetch happens on this path; the flow can continue only once the launcher delivers its
        // result map.
        permissionLauncher.launch(MarkLocation.requiredPermissions())
    } else {
        // Permission is already held, so the location is fetched directly without showing a
        // dialog.
        scope.launch {
            fetchCurrentLocation(context, permissionPendingLat, permissionPendingLng, permissionPendingAddressQuery, permissionPendingSignal, locationError, locationBusy)
        }
    }
    return
}

/**
 * Reads one fresh fix into the pending point and raises the signal, which moves the map to it.
 * Without a fix the error tells a switched-off location from a missing fix. busy is cleared on
 * every exit, so the next request is accepted.
 */
private suspend fun fetchCurrentLocation(
    context: Context, lat: MutableState<Double?>, lng: MutableState<Double?>, addressQuery: MutableState<String?>, signal: MutableIntState, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        val fix = MarkLocation.current(context)
        if (fix != null) {
            lat.value = fix.latitude
            lng.value = fix.longitude
            // The point now comes from the device, not from a typed address.
            addressQuery.value = null
            signal.intValue += 1
        } else if (!MarkLocation.isLocationEnabled(context)) {
            error.value = "Включите геолокацию в настройках телефона."
        } else {
            error.value = "Не удалось получить геолокацию. Выйдите на открытое место и повторите."
        }
    } finally {
        busy.value = false
    }
}

/** The number under the key, or null when the object or the number is missing. */
private fun JSONObject?.coordinate(key: String): Double? = this?.optDouble(key)?.takeIf { !it.isNaN() }

/**
 * The passenger's live order: the map with the route and the moving car, the sheet body with the
 * driver card, rating and exits, the details sheet with the route, payment, support and cancel
 * actions, and the sheets these open. Outside demo mode the order's live view is polled once a
 * second; with passengerDemo the fixed snapshot of that phase is shown, the overlay
 * passengerDemoOverlay names is opened, and nothing is sent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveTripScreenIos(
    session: SessionViewModel,
    orderId: String,
    onMenu: () -> Unit = {},
    onDone: () -> Unit = {},
    passengerDemo: String? = null,
    passengerDemoOverlay: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val demoMode = passengerDemo
    val live = remember(orderId, demoMode) { mutableStateOf(demoMode?.let { passengerDemoSnapshot(it) }) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val score = remember(orderId) { mutableIntStateOf(5) }
    val showDetails = remember { mutableStateOf(false) }
    val showCancel = remember { mutableStateOf(false) }
    val cancelReason = remember { mutableStateOf("") }
    val cancelError = remember { mutableStateOf<String?>(null) }
    val cancelSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showRidePicker = remember { mutableStateOf(false) }
    val activeOrders = remember { mutableStateOf(JSONArray()) }
    val showPayment = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    val showDestination = remember { mutableStateOf(false) }
    val showStopSearch = remember { mutableStateOf(false) }
    val showStopConfirm = remember { mutableStateOf(false) }
    val stopPreview = remember { mutableStateOf<JSONObject?>(null) }
    val stopError = remember { mutableStateOf<String?>(null) }
    val stopRemovalRequested = remember { mutableStateOf(false) }
    val stopBusy = remember { mutableStateOf(false) }
    val destinationPreview = remember { mutableStateOf<JSONObject?>(null) }
    val destinationError = remember { mutableStateOf<String?>(null) }
    val showDestinationConfirm = remember { mutableStateOf(false) }
    val destinationBusy = remember { mutableStateOf(false) }
    val selectedPayment = remember(orderId) { mutableStateOf("CASH") }
    val locationBusy = remember { mutableStateOf(false) }
    val locationError = remember { mutableStateOf<String?>(null) }
    val permissionPendingLat = remember { mutableStateOf<Double?>(null) }
    val permissionPendingLng = remember { mutableStateOf<Double?>(null) }
    val permissionPendingAddressQuery = remember { mutableStateOf<String?>(null) }
    val permissionPendingSignal = remember { mutableIntStateOf(0) }
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val carSkin = remember { mutableStateOf("skin_08") }
    val defaultPoint = remember { GeoPoint(63.432029, 48.709655) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        onLocationPermissionResult(context, scope, permissionPendingAddressQuery, permissionPendingLat, permissionPendingLng, permissionPendingSignal, locationError, locationBusy, result)
    }

    LaunchedEffect(orderId, demoMode) {
        pollLiveOrder(demoMode, showCancel, cancelReason, cancelError, showDetails, showRidePicker, session, orderId, live, error)
    }
    LaunchedEffect(demoMode, passengerDemoOverlay) {
        applyDemoOverlay(demoMode, passengerDemoOverlay, orderId, showDetails, activeOrders, showRidePicker, showPayment, showSupport, showCancel, showDestination, showStopSearch, showStopConfirm, stopPreview)
    }
    LaunchedEffect(orderId, showDetails.value) { refreshActiveOrders(demoMode, showDetails, session, activeOrders) }
    // The car picture is the one chosen in the account settings.
    LaunchedEffect(demoMode) {
        if (demoMode == null) {
            runCatching { withContext(Dispatchers.IO) { session.api.accountSettings() } }.getOrNull()
                ?.optString("map_car_skin")?.takeIf { it.isNotBlank() }?.let { carSkin.value = it }
        }
    }

    val snapshot = live.value
    val order = snapshot?.optJSONObject("order")
    val phase = snapshot?.optString("phase").orEmpty()
    val isTerminal = phase == "done" || phase == "cancelled"
    // The payment sheet starts from the method the order has, each time the service reports another.
    val orderPayment = order?.optString("payment_method").orEmpty()
    LaunchedEffect(orderPayment) { if (orderPayment.isNotBlank()) selectedPayment.value = orderPayment }
    val navigating = phase == "trip"
    LaunchedEffect(navigating, isTerminal) { tickNowMillis(navigating, isTerminal, nowMillis) }
    val approach = snapshot?.optJSONObject("approach")
    val car = snapshot?.optJSONObject("car")
    // While riding, the distance, the minutes and the arrival clock replace the minutes chip.
    val etaHint = if (navigating) {
        driverEtaFromLive(approach?.optInt("meters"), snapshot?.optInt("minutes"), nowMillis.longValue)
    } else {
        null
    }
    val stops = order?.optJSONArray("route_stops")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        ?: listOfNotNull(order?.optJSONObject("via"))
    // The details timeline ends with the destination, after the stops the order lists.
    val detailStops = if (stops.isEmpty()) JSONArray() else JSONArray(stops + JSONObject().put("label", snapshot?.optString("destination")))
    val onLocate = {
        requestLocation(
            null, null, null, null, null, context, permissionLauncher, scope, locationBusy,
            permissionPendingLat, permissionPendingLng, permissionPendingSignal, locationError, permissionPendingAddressQuery,
        )
    }

    Box(Modifier.fillMaxSize()) {
        LiveTripMap(
            pickupLatitude = order.coordinate("pickup_latitude"),
            pickupLongitude = order.coordinate("pickup_longitude"),
            destinationLatitude = order.coordinate("destination_latitude"),
            destinationLongitude = order.coordinate("destination_longitude"),
            carLatitude = car.coordinate("latitude"),
            carLongitude = car.coordinate("longitude"),
            carHeading = car.coordinate("heading")?.toFloat(),
            carSkin = carSkin.value,
            approachPoints = parseLiveRoute(approach?.optJSONArray("line")),
            routePoints = parseLiveRoute(snapshot?.optJSONArray("route")),
            stopPoints = stops.mapNotNull { s -> s.coordinate("latitude")?.let { GeoPoint(it, s.optDouble("longitude")) } },
            isSearching = phase == "search",
            orderArrived = phase == "arrived",
            locateSignal = permissionPendingSignal.intValue,
            userLat = permissionPendingLat.value,
            userLng = permissionPendingLng.value,
            defaultPoint = defaultPoint,
            modifier = Modifier.fillMaxSize(),
        )
        Column(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                MarkBurgerButton(onClick = onMenu)
                MarkLocateButton(onClick = onLocate, isLoading = locationBusy.value)
            }
            etaHint?.let { DriverEtaStrip(it) }
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = Color.White,
            shadowElevation = 16.dp,
        ) {
            LiveTripBottomPanel(
                driver = snapshot?.optJSONObject("driver"),
                isTerminal = isTerminal,
                isDone = phase == "done",
                ratedScore = snapshot?.optJSONObject("rating")?.optInt("score")?.takeIf { it in 1..5 },
                demoMode = demoMode,
                session = session,
                scope = scope,
                orderId = orderId,
                locationError = locationError,
                error = error,
                phaseSearching = phase == "search",
                onNewOrder = onDone,
                etaHint = etaHint,
                live = live,
                carSkin = carSkin.value,
                context = context,
                busy = busy,
                score = score,
                showDetails = showDetails,
            )()
        }
        AnimatedVisibility(showDetails.value, enter = fadeIn(), exit = fadeOut()) {
            LiveTripDetailsScrim(showDetails)
        }
        AnimatedVisibility(showDetails.value, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
            LiveTripDetailsSheet(
                snapshot?.optJSONObject("driver"), carSkin.value, snapshot?.optString("pickup"), snapshot?.optString("destination"),
                order?.optJSONObject("via"), detailStops, order?.optInt("route_stop_index") ?: 0, order?.optBoolean("via_reached") == true,
                snapshot?.optString("status"), scope, session, orderId, isTerminal, demoMode, context, live, selectedPayment, activeOrders,
                showDetails, showRidePicker, destinationPreview, destinationError, showDestination, stopPreview, stopError,
                stopRemovalRequested, showStopSearch, showStopConfirm, stopBusy, showPayment, error, showSupport, cancelError, showCancel,
            )(this)
        }
        AnimatedVisibility(showDestination.value, enter = fadeIn(), exit = fadeOut()) {
            DestinationAnimatedContent(session, scope, orderId, showDestination, showDestinationConfirm, destinationBusy, destinationPreview, destinationError)(this)
        }
        AnimatedVisibility(showStopSearch.value, enter = fadeIn(), exit = fadeOut()) {
            StopSearchContent(session, scope, orderId, showStopSearch, stopRemovalRequested, showStopConfirm, stopBusy, stopPreview, stopError)(this)
        }
    }
    if (showRidePicker.value) {
        ModalBottomSheet(onDismissRequest = { showRidePicker.value = false }, containerColor = Color.White) {
            RidePickerContent(orderId, session, activeOrders, showRidePicker, showDetails)()
        }
    }
    if (showPayment.value) {
        ModalBottomSheet(onDismissRequest = { showPayment.value = false }, containerColor = Color.White) {
            PaymentSheetContent(demoMode, scope, session, orderId, selectedPayment, busy, showPayment, error)(this)
        }
    }
    if (showSupport.value) {
        ModalBottomSheet(
            onDismissRequest = { showSupport.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color.White,
        ) {
            SupportSheetContent(session, orderId, showSupport)
        }
    }
    if (showDestinationConfirm.value) {
        ModalBottomSheet(onDismissRequest = { showDestinationConfirm.value = false }, containerColor = Color.White) {
            DestinationConfirmSheetContent(destinationBusy, destinationPreview, scope, session, orderId, live, showDestinationConfirm, destinationError, showDestination)
        }
    }
    if (showStopConfirm.value) {
        ModalBottomSheet(onDismissRequest = { showStopConfirm.value = false }, containerColor = Color.White) {
            StopConfirmSheetContent(stopRemovalRequested, showStopConfirm, stopBusy, stopPreview, scope, session, orderId, live, stopError)
        }
    }
    if (showCancel.value) {
        ModalBottomSheet(
            onDismissRequest = { showCancel.value = false },
            sheetState = cancelSheetState,
            containerColor = Color.White,
        ) {
            with(CancelSheetContent(phase, demoMode, scope, cancelSheetState, session, orderId, cancelReason, busy, cancelError, showCancel, showDetails)) {
                Content()
            }
        }
    }
}

/*
 * Draws the passenger's live-trip details sheet. It shows a driver header, a route timeline of the
 * start point and the stops, primary and cancel buttons, contact rows and an optional danger
 * button. A drag offset is shared between the sheet's translation and a nested-scroll connection,
 * so the connection's gestures can move the whole sheet. That connection also receives the scroll
 * state, a coroutine scope and the latest onClose. Every action arrives as a lambda, and the
 * composable keeps only the drag offset and the scroll position as its own state.
 */
/**
 * Stops are read as JSON objects with a "label" key. currentStop is compared against zero-based
 * stop indices: stops before it are drawn faded, and the insert button sits on the stop equal to
 * it.
 */
@Composable
internal fun TripDetailsSheet(
    driver: JSONObject?,
    skin: String,
    startLabel: String,
    destinationLabel: String,
    via: JSONObject?,
    stops: JSONArray,
    currentStop: Int,
    viaReached: Boolean,
    pickupComment: String,
    paymentLabel: String,
    fare: String,
    activeOrderCount: Int,
    hasOtherOrders: Boolean,
    onOpenRidePicker: () -> Unit,
    canEditRoute: Boolean,
    onEditDestination: () -> Unit,
    onAddStop: () -> Unit,
    onRemoveStop: () -> Unit,
    onEditPayment: () -> Unit,
    onCallDriver: () -> Unit,
    onShare: () -> Unit,
    onSupport: () -> Unit,
    onCancelTrip: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    dangerVisible: Boolean = true
) {
    // Vertical offset in pixels, applied as translationY. It starts at 0, so the sheet rests at
    // its laid-out position until a gesture changes it.
    val drag = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // The connection is remembered per scroll state only, so wrapping onClose here stops it from
    // keeping a stale lambda after recomposition passes a new one.
    val currentClose = rememberUpdatedState(onClose)
    val scroll = rememberScrollState()
    // Keyed on scroll, so the connection is rebuilt only when the scroll state object itself
    // changes, not on every recomposition.
    val nestedScroll = remember(scroll) {
        TripDetailsSheetScrollConnection(scroll, drag, currentClose, scope)
    }

    // graphicsLayer comes first so the translation moves the already clipped, rounded white sheet.
    // nestedScroll sits outside verticalScroll, so the connection sees the scroll deltas that the
    // scrolling content dispatches.
    Column(
        modifier
            .graphicsLayer { this.translationY = drag.floatValue }
            .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
            .background(Color.White)
            .nestedScroll(nestedScroll)
            .verticalScroll(scroll)
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The 120×44 clickable area is much larger than the 42×5 visible handle, so a tap near the
        // handle also calls onClose.
        Box(Modifier.fillMaxWidth().height(52.dp)) {
            Box(
                Modifier.align(Alignment.TopCenter).size(120.dp, 44.dp)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.TopCenter
            ) {
                Box(
                    Modifier.padding(top = 7.dp).size(42.dp, 5.dp)
                        .background(Color(0xFFBFC3C7), RoundedCornerShape(50))
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(MarkLiveMapArt.skinResource(skin)), null,
                Modifier.size(82.dp, 58.dp)
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                // Falls back to "Водитель" when driver is null or its name is blank.
                Text(
                    driver?.optString("name")?.takeIf { it.isNotBlank() } ?: "Водитель",
                    color = markInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
                // Car and plate are joined with " · ", and blank parts are dropped. For example, a
                // car with no plate shows just the car, and with both missing the line is empty.
                Text(
                    listOf(driver?.optString("car") ?: "", driver?.optString("plate") ?: "").filter { it.isNotBlank() }.joinToString(" · "),
                    color = markRoad,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = markManrope
                )
            }
        }
        Column(
            Modifier.fillMaxWidth().background(markField, RoundedCornerShape(20.dp)).padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Маршрут", Modifier.weight(1f), color = markInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
                // The add-stop button appears only while editing is allowed and fewer than three
                // stops exist.
                if (canEditRoute && stops.length() < 3) {
                    Surface(onClick = onAddStop, modifier = Modifier.size(32.dp), shape = CircleShape, color = Color.White) {
                        Icon(Icons.Outlined.Add, "Добавить остановку", Modifier.padding(7.dp), tint = markInk)
                    }
                }
            }
            // With no stops, two rows are drawn: the start and a fallback destination. Otherwise
            // there is one row for the start plus one per stop, so three stops give four rows,
            // with i from 0 to 3 and stopIndex from -1 to 2.
            val segs = if (stops.length() == 0) 2 else stops.length() + 1
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                repeat(segs) { i ->
                    val first = i == 0
                    val stopIndex = i - 1
                    // The final row is row 1 when there are no stops; otherwise it is the row for
                    // the last stop. Every row after the start that isn't the final row is an
                    // intermediate stop.
                    val lastSeg = !first && (stops.length() == 0 || stopIndex == stops.length() - 1)
                    val stop = if (!first && stops.length() > 0) stops.optJSONObject(stopIndex) else null
                    // The elvis applies only in the else branch. A non-start row with no stop
                    // object or a blank label shows destinationLabel, and that covers the no-stops
                    // case.
                    val title = if (first) startLabel else stop?.optString("label")?.takeIf { it.isNotBlank() } ?: destinationLabel
                    Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(24.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            // The 2dp connector is drawn in every row except the last, so the
                            // vertical line runs from the start dot down to the final dot.
                            if (i < segs - 1) Box(Modifier.align(Alignment.Center).width(2.dp).fillMaxHeight().background(markInk))
                            // Intermediate stops get a 22dp dot with a 1.5dp border that holds
                            // SegmentDot content. The start and end dots are 12dp with a 2dp
                            // border. With currentStop = 1, the stop at index 0 is drawn at 45%
                            // accent and index 1 at full accent.
                            Surface(
                                modifier = Modifier.size(if (!first && !lastSeg) 22.dp else 12.dp),
                                shape = CircleShape,
                                color = if (lastSeg) markField else if (first) markAccent else if (stopIndex < currentStop) markAccent.copy(alpha = 0.45f) else markAccent,
                                border = BorderStroke(if (!first && !lastSeg) 1.5.dp else 2.dp, markInk)
                            ) {
                                SegmentDot(first, lastSeg, stopIndex)
                            }
                        }
                        // Only the final destination row becomes tappable for editing, and only
                        // when route editing is allowed.
                        if (lastSeg && canEditRoute) {
                            Surface(onClick = onEditDestination, modifier = Modifier.weight(1f), color = Color.Transparent) {
                                SegmentTitle(title)
                            }
                        } else {
                            Text(
                                title,
                                Modifier.weight(1f),
                                color = markInk,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = markManrope,
                                maxLines = 1
                            )
                        }
                        // The insert button goes on the intermediate row whose index equals
                        // currentStop, provided a later stop exists. With three stops and
                        // currentStop = 1, it appears on stop 1. With currentStop = 2, that row is
                        // the final one, so no button appears.
                        if (canEditRoute && !first && !lastSeg && stopIndex == currentStop && stopIndex < stops.length() - 1) {
                            Surface(onClick = onRemoveStop, modifier = Modifier.size(24.dp), shape = CircleShape, color = Color.White) {
                                Icon(Icons.Rounded.Close, "Убрать остановку", Modifier.padding(5.dp), tint = markInk)
                            }
                        }
                    }
                }
            }
            // A blank pickupComment adds no text, so the route card keeps no empty gap.
            if (pickupComment.isNotBlank()) {
                Text(pickupComment, color = markRoad, fontSize = 12.sp, fontFamily = markManrope)
            }
        }
        // The primary action is always shown, with its label and hint passed in by the caller.
        Surface(onClick = onEditPayment, shape = RoundedCornerShape(18.dp), color = markField) {
            PaymentRowContent(paymentLabel, fare)
        }
        // The ride picker row is shown only when hasOtherOrders is true, and activeOrderCount is
        // forwarded to its content.
        if (hasOtherOrders) {
            Surface(onClick = onOpenRidePicker, shape = RoundedCornerShape(18.dp), color = markField) {
                ActiveRidesRowContent(activeOrderCount)
            }
        }
        // Three fixed contact and help rows, each calling its own lambda.
        Column(
            Modifier.fillMaxWidth().background(markField, RoundedCornerShape(18.dp)),
            verticalArrangement = Arrangement.Top
        ) {
            DetailActionRow(Icons.Outlined.Call, "Связаться с водителем", onClick = onCallDriver)
            DetailActionRow(Icons.Outlined.Share, "Поделиться поездкой", onClick = onShare)
            DetailActionRow(Icons.Outlined.Info, "Помощь с заказом", onClick = onSupport)
        }
        // dangerVisible defaults to true, so the do-not-go action shows unless the caller hides
        // it.
        if (dangerVisible) {
            Surface(shape = RoundedCornerShape(18.dp), color = markDanger.copy(alpha = 0.08f)) { TripDetailsCancelRow(onCancelTrip).Content() }
        }
    }
}

/** The stop's number inside an intermediate dot; the start and end dots stay plain. */
@Composable
private fun SegmentDot(first: Boolean, last: Boolean, stopIndex: Int) {
    if (!first && !last) {
        Box(contentAlignment = Alignment.Center) {
            Text("${stopIndex + 1}", color = markInk, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
        }
    }
}

/** The destination row's title when the row opens the destination change. */
@Composable
private fun SegmentTitle(title: String) {
    Text(title, color = markInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope, maxLines = 1)
}

/** The payment row: the method on the left, the fare on the right. */
@Composable
private fun PaymentRowContent(label: String, hint: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = markInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
        Text(hint, color = markInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
    }
}

/** The way to the ride picker, with the number of active orders. */
@Composable
private fun ActiveRidesRowContent(count: Int) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Активные поездки", Modifier.weight(1f), color = markInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
        Text("$count", color = markRoad, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
    }
}

/*
 * Renders the bottom-sheet content for choosing among active rides, plus a reusable tappable
 * action row. The sheet walks a JSONArray of ride objects and draws one row per object, reading
 * each field with the lenient opt* accessors so that absent keys fall back to defaults instead of
 * throwing. The row whose "id" equals selectedRideId is tinted with the accent colour and tagged
 * "ваша". Tapping any other row reports that id through onPick. Closing is left to the caller
 * through onClose, and this code holds no state of its own.
 */
/**
 * Expects array to hold ride objects with keys such as id, capacity_class, is_city_trip,
 * origin_name, origin_address, destination_name, fare_amount, estimated_distance_km and status.
 * Rows appear in array order, and an empty array leaves only the handle and the header.
 */
@Composable
internal fun RidePickerSheet(
  array: JSONArray,
  selectedRideId: String,
  onClose: () -> Unit,
  onPick: (String) -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .navigationBarsPadding()
      .padding(horizontal = 18.dp)
      .padding(bottom = 32.dp),
    verticalArrangement = Arrangement.spacedBy(9.dp),
  ) {
    // The 30dp box reserves the top strip and centres a 42×5dp pill inside it as the sheet's drag
    // handle.
    Box(Modifier.fillMaxWidth().height(30.dp), Alignment.TopStart) {
      Box(
        Modifier
          .align(Alignment.TopCenter)
          .padding(top = 8.dp)
          .size(42.dp, 5.dp)
          .background(Color(0xFFBFC3C7), RoundedCornerShape(50)),
      )
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        "Активные поездки",
        fontFamily = markManrope,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 21.sp,
        color = markInk,
        modifier = Modifier.weight(1f),
      )
      // The close button is a 44dp circular Surface, and it only calls onClose.
      Surface(
        onClick = onClose,
        shape = CircleShape,
        color = markField,
        modifier = Modifier.size(44.dp),
      ) {
        Box(contentAlignment = Alignment.Center) {
          Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = markInk)
        }
      }
    }
    for (i in 0 until array.length()) {
      // optJSONObject returns null for entries that are not objects, so those entries are skipped
      // instead of failing the whole list.
      val ride = array.optJSONObject(i) ?: continue
      val rideId = ride.optString("id")
      // Selection is decided only by string equality of ids, which drives the background colour,
      // the "ваша" chip and the tap guard below.
      val isSelected = rideId == selectedRideId
      Surface(
        onClick = {
          // Tapping the ride that is already shown does nothing.
          if (!isSelected) {
            onPick(rideId)
          }
        },
        shape = RoundedCornerShape(16.dp),
        color = if (isSelected) markAccent.copy(alpha = 0.45f) else markField,
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The chips in this row are the capacity class (always shown), "город" when is_city_trip
          // is true, and "ваша" for the selected ride.
          Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
              ride.optString("capacity_class"),
              fontFamily = markManrope,
              fontWeight = FontWeight.Bold,
              fontSize = 11.sp,
              color = markInk,
              modifier = Modifier.background(markHairline, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
            )
            if (ride.optBoolean("is_city_trip")) {
              Text(
                "город",
                fontFamily = markManrope,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                color = markInk,
                modifier = Modifier.background(Color(0xFFE6F0FF), RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
              )
            }
            if (isSelected) {
              Text(
                "ваша",
                fontFamily = markManrope,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                color = markTextOnAccent,
                modifier = Modifier.background(markInk, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
              )
            }
          }
          Spacer(Modifier.width(8.dp))
          // weight(1f) lets the route column take the width left between the chips and the arrow,
          // and maxLines = 1 keeps each row to a single route line.
          Column(Modifier.weight(1f)) {
            // The origin falls back from origin_name to origin_address to "Откуда". The
            // destination has only one fallback, from destination_name to "Куда".
            Text(
              "${ride.optString("origin_name").ifEmpty { ride.optString("origin_address").ifEmpty { "Откуда" } }} → ${ride.optString("destination_name").ifEmpty { "Куда" }}",
              fontFamily = markManrope,
              fontWeight = FontWeight.Bold,
              fontSize = 13.sp,
              color = markInk,
              maxLines = 1,
            )
            // Because the fallback is 0.0, a missing or non-numeric fare_amount shows "0 ₽", and
            // the dash appears only when the stored value is NaN. For example, 349.6 rounds to
            // "350 ₽".
            val fare = ride.optDouble("fare_amount", 0.0)
            val fareText = if (!fare.isNaN()) "${fare.roundToInt()} ₽" else "—"
            val km = ride.optDouble("estimated_distance_km", 0.0)
            // An estimate of 12.345 becomes "12.3 км · ". String.format uses the device's default
            // locale, so the decimal separator may be a comma.
            val kmText = if (!km.isNaN()) "${"%.1f".format(km)} км · " else ""
            Text(
              "$fareText · $kmText${rideStatusLabel(ride.optString("status"))}",
              fontFamily = markManrope,
              fontWeight = FontWeight.Bold,
              fontSize = 11.sp,
              color = markInkSoft,
            )
          }
          Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Выбрать", tint = markInkSoft)
        }
      }
    }
  }
}

/**
 * Draws a full-width transparent clickable row with a 32dp circular icon badge and a title that
 * fills the rest of the width. When outlined is true the badge background is markField, otherwise
 * it is white.
 */
@Composable
internal fun DetailActionRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, outlined: Boolean = false, onClick: () -> Unit) {
  Surface(
    onClick = onClick,
    color = Color.Transparent,
  ) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.size(32.dp).background(if (outlined) markField else Color.White, CircleShape), Alignment.Center) {
        // The icon gets no contentDescription because the title text next to it already names the
        // action.
        Icon(icon, contentDescription = null, tint = markInk, modifier = Modifier.size(15.dp))
      }
      Spacer(Modifier.width(9.dp))
      Text(title, fontFamily = markManrope, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = markInk, modifier = Modifier.weight(1f))
    }
  }
}

/** The short status word of a ride in the picker; an unknown status is shown as it comes. */
internal fun rideStatusLabel(status: String): String = when (status) {
  "REQUESTED", "SEARCHING", "OFFERED" -> "поиск машины"
  "ASSIGNED" -> "водитель назначен"
  "DRIVER_ARRIVING" -> "водитель едет"
  "DRIVER_ARRIVED" -> "водитель на месте"
  "IN_PROGRESS" -> "в пути"
  else -> status
}

/*
 * Builds the body of a payment-method bottom sheet: a title row with a round dismiss button, one
 * tappable row per method and a save button. The sheet holds no state of its own. The caller
 * passes the selected code and receives it back through onSelect, then commits it with onSave.
 * While isSaving is true the button is disabled and shows a saving label. Each row's icon comes
 * from PaymentMethodIcon, as text for transfer and as a canvas drawing for cash.
 */
@Composable
private fun DismissRoundButton(onClick: () -> Unit, sizeDp: Int) {
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = markField, modifier = Modifier.size(sizeDp.dp)) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("✕", color = markSteel, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        }
    }
}

@Composable
internal fun PaymentSheet(
    selected: String, onSelect: (String) -> Unit,
    onSave: () -> Unit, onDismiss: () -> Unit, isSaving: Boolean,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, true) makes the title fill the width left over, which pushes the dismiss
            // button to the right edge.
            Text("Способ оплаты", color = markInk, fontFamily = markManrope, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, modifier = Modifier.weight(1f, true))
            // iOS sheet — с кнопкой-крестиком в правом верхнем углу (dismiss).
            DismissRoundButton(onDismiss, 44)
        }
        // Each Triple is destructured into code, title and subtitle. Only code leaves the sheet,
        // through onSelect, and it is also compared with selected.
        for ((code, title, subtitle) in listOf(
            Triple("CASH", "Наличные", "Водителю после поездки"),
            Triple("DRIVER_TRANSFER", "Перевод водителю", "По номеру телефона водителя"),
        )) {
            // Tapping a row only reports the code. Nothing is committed until onSave runs.
            Surface(onClick = { onSelect(code) }, shape = RoundedCornerShape(18.dp), color = markField) {
                Row(
                    Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every code except DRIVER_TRANSFER gets the cash icon, so a new method added
                    // to the list would show the banknote drawing.
                    PaymentMethodIcon(code == "DRIVER_TRANSFER")
                    Column(Modifier.weight(1f)) {
                        Text(title, color = markInk, fontFamily = markManrope, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(subtitle, color = markSteel, fontSize = 13.sp)
                    }
                    // The checkmark needs an exact string match, so a selected value that matches
                    // neither code leaves every row unmarked.
                    if (code == selected) {
                        Text("✓", color = markInk, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                }
            }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
        // Disabling the button while isSaving is true blocks repeated taps, and the label swap
        // shows that the save is in progress.
        MarkPrimaryButton(text = if (isSaving) "Сохраняем…" else "Готово", enabled = !isSaving, onClick = onSave)
    }
}

@Composable
private fun PaymentMethodIcon(isTransfer: Boolean) {
    if (isTransfer) {
        // The 28 dp width matches the canvas width, so the titles in both rows start at the same x
        // position.
        Text("↔", color = markInk, fontWeight = FontWeight.Medium, fontSize = 23.sp, textAlign = TextAlign.Center, modifier = Modifier.width(28.dp))
    } else {
        // The outer rectangle covers the full 28×22 dp. The inner one is inset 3 dp on each side,
        // so it is 22×16 dp. A 4 dp circle sits at the center.
        Canvas(Modifier.size(28.dp, 22.dp)) {
            // пиктограмма «купюра»
            val st = Stroke(width = 1.5.dp.toPx())
            drawRoundRect(markInk, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(2.dp.toPx()), style = st)
            drawRoundRect(markInk, topLeft = Offset(3.dp.toPx(), 3.dp.toPx()), size = Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()),
                cornerRadius = CornerRadius(1.dp.toPx()), style = st)
            drawCircle(markInk, radius = 4.dp.toPx(), center = center, style = st)
        }
    }
}
