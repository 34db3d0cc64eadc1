/*
 * Draws a full-screen translucent black layer whose only effect is writing the shared showDetails
 * flag; as an AnimatedVisibilityScope extension it can only be called inside an AnimatedVisibility
 * content block.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import ru.callerex.app.ui.driver.DriverEtaHint
import ru.callerex.app.ui.theme.MarkEtaChip
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.MarkPulseDot
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad
import ru.callerex.app.ui.theme.markWarn
import ru.callerex.app.ui.theme.markWarnBg

// Dimmed backdrop behind the details sheet; tapping it hides the details
@Composable
internal fun AnimatedVisibilityScope.LiveTripDetailsScrim(
    showDetails: MutableState<Boolean>,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.18f))
            .clickable { showDetails.value = false }
    )
}

/*
 * Renders the live-trip bottom sheet from state that the caller owns and passes into the
 * constructor. A single composable pass reads the trip JSON in live and the driver JSON, then
 * picks which parts to show: searching header, driver card, rating block, or the closing buttons.
 * The MutableState fields are shared with the caller: this code writes showDetails and score, and
 * reads busy, error and locationError. Network work (sharing the trip link, submitting a rating)
 * is launched in the given scope and gets the same error state (the rating also busy) so its
 * results reach the UI.
 */
/**
 * Only holds values and does no work until it is invoked. Plain fields are read-only snapshots for
 * this composition. The MutableState and MutableIntState fields are shared with the caller, so a
 * write here (score, showDetails) is seen by the owning screen too.
 */
internal class LiveTripBottomPanel(
    private val driver: JSONObject?,
    private val isTerminal: Boolean,
    private val isDone: Boolean,
    private val ratedScore: Int?,
    private val demoMode: String?,
    private val session: SessionViewModel,
    private val scope: CoroutineScope,
    private val orderId: String,
    private val locationError: MutableState<String?>,
    private val error: MutableState<String?>,
    private val phaseSearching: Boolean,
    private val onNewOrder: () -> Unit,
    private val etaHint: DriverEtaHint?,
    private val live: MutableState<JSONObject?>,
    private val carSkin: String,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val score: MutableIntState,
    private val showDetails: MutableState<Boolean>,
) {
    /**
     * Being an operator invoke lets an instance be called like a composable function. Because it
     * reads the .value of the State fields during composition, a change to live, error, busy or
     * score recomposes this sheet.
     */
    @Composable
    operator fun invoke() {
        // The driver card is only shown while the trip is still running.
        val c = driver.takeIf { !isTerminal }
        Column(
            modifier =
                Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(top = 10.dp, bottom = 10.dp)
                    .animateContentSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Drag-handle pill. RoundedCornerShape(50) is a percentage, so the 5dp-tall bar gets
            // fully round ends.
            Box(
                Modifier
                    .padding(bottom = 10.dp)
                    .size(width = 42.dp, height = 5.dp)
                    .background(
                        Color(0xFFBFC3C7),
                        RoundedCornerShape(50),
                    ),
            )
            (locationError.value ?: error.value)?.let { loc ->
                Text(
                    text = loc,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(markWarnBg, RoundedCornerShape(12.dp))
                            .padding(10.dp),
                    color = markWarn,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = markManrope,
                )
                // This gap exists only when a banner is shown. locationError wins over error when
                // both are set, so only one message appears at a time.
                Spacer(Modifier.height(8.dp))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pulsing dot marks only the searching phase, not the mere absence of a
                // driver.
                if (phaseSearching) {
                    MarkPulseDot()
                }
                // Falls back to the default title when live is null, has no "title", or the title
                // is blank (for example "  ").
                Text(
                    text =
                        live.value
                            ?.optString("title")
                            ?.takeIf { it.isNotBlank() }
                            ?: "Поиск машины",
                    modifier = Modifier.weight(1f),
                    color = markInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope,
                )
                // No driver yet on a running trip, so a quick new-order action takes the place of
                // the driver card.
                if (c == null && !isTerminal) {
                    RoundActionButton(
                        label = "Заказать ещё такси",
                        icon = Icons.Outlined.Add,
                        contentDescription = "Заказать ещё такси",
                        onClick = onNewOrder,
                    )
                }
                // Checks both has and isNull so that a missing or JSON-null "minutes" shows no
                // chip rather than optInt's default 0. For example, {"minutes":4} shows a chip
                // with 4 and {"minutes":null} shows none. A non-null etaHint suppresses this chip.
                if (!isTerminal && !phaseSearching && etaHint == null) {
                    live.value
                        ?.takeIf { it.has("minutes") && !it.isNull("minutes") }
                        ?.optInt("minutes")
                        ?.let { MarkEtaChip(it) }
                }
            }
            // c is always null when isTerminal, so this branch runs exactly when there is no
            // driver card. isTerminal only picks the fallback: an empty line for finished trips,
            // the searching message otherwise.
            if (c == null || isTerminal) {
                Text(
                    text =
                        live.value
                            ?.optString("text")
                            ?.takeIf { it.isNotBlank() }
                            ?: if (isTerminal) {
                                ""
                            } else {
                                "Подбираем ближайшего водителя…"
                            },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                    color = markRoad,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = markManrope,
                    maxLines = 2,
                )
            }
            // Missing driver fields come back from optString as empty strings, and only the name
            // gets a fallback.
            c?.let { d ->
                val name = d.optString("name").ifBlank { "Водитель" }
                CompactDriverCard(
                    driverName = name,
                    vehicle = d.optString("car"),
                    plate = d.optString("plate"),
                    phone = d.optString("phone"),
                    skin = carSkin,
                    onCall = { number ->
                        if (demoMode != null) {
                            // Any non-null demoMode blocks the call, whatever its value.
                            Toast.makeText(context, "Звонок отключён в демо", Toast.LENGTH_SHORT).show()
                        } else {
                            // ACTION_DIAL only opens the dialer with the number filled in. The
                            // user still places the call, so no call permission is needed.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
                        }
                    },
                    onShare = {
                        if (demoMode != null) {
                            Toast.makeText(context, "Отправка отключена в демо", Toast.LENGTH_SHORT).show()
                        } else {
                            // The request runs in the caller's scope, so it can outlive this
                            // recomposition. error is passed by reference so the coroutine can
                            // report back through the shared state.
                            scope.launch { shareTripLink(context, session, orderId, error) }
                        }
                    },
                    onOrderAnother = onNewOrder,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // score persists in the shared MutableIntState, so a star chosen before tapping rate
            // survives recomposition. rating comes from ratedScore and busy.value is read
            // here, so the block redraws while a submission is in flight.
            if (isDone) {
                RatingBlock(
                    value = score.intValue,
                    rating = ratedScore,
                    isSending = busy.value,
                    onRatingSelected = { value -> score.intValue = value },
                    onSubmit = {
                        if (demoMode != null) {
                            // In demo mode no rating is sent. The session's passenger order id is
                            // just cleared.
                            session.passengerOrderId = null
                        } else {
                            // Passes score itself, not its current int, so rateAndOpenNextOrder can read
                            // or reset it.
                            scope.launch { rateAndOpenNextOrder(session, orderId, busy, score, error) }
                        }
                    },
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            // Less space before the two terminal buttons than before the single in-trip bar.
            Spacer(Modifier.height(if (isTerminal) 8.dp else 12.dp))
            if (isTerminal) {
                // Both buttons take weight 1f, so they split the row evenly. Details only flips
                // the shared showDetails flag.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    MarkPrimaryButton(
                        text = "Детали",
                        modifier = Modifier.weight(1f),
                        filled = false,
                        onClick = { showDetails.value = true },
                    )
                    MarkPrimaryButton(
                        text = "Новый заказ",
                        modifier = Modifier.weight(1f),
                        filled = false,
                        onClick = onNewOrder,
                    )
                }
            } else {
                // An accent-coloured 52dp bar that sets the same showDetails flag as the terminal
                // details button.
                Surface(
                    onClick = { showDetails.value = true },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(17.dp),
                    color = markAccent,
                    shadowElevation = 0.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("Детали", color = markInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
                    }
                }
            }
        }
    }
}
