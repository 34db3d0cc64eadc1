/*
 * Draws the passenger's live-trip details sheet. It shows a driver header, a route timeline of the
 * start point and the stops, primary and cancel buttons, contact rows and an optional danger
 * button. A drag offset is shared between the sheet's translation and a nested-scroll connection,
 * so the connection's gestures can move the whole sheet. That connection also receives the scroll
 * state, a coroutine scope and the latest onClose. Every action arrives as a lambda, and the
 * composable keeps only the drag offset and the scroll position as its own state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.ui.map.MarkLiveMapArt
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Stops are read as JSON objects with a "label" key. currentStop is compared against zero-based
 * stop indices: stops before it are drawn faded, and the insert button sits on the stop equal to
 * it.
 */
@Composable
private fun TripDetailsSheetParity(
    driver: JSONObject?,
    skin: String,
    startLabel: String,
    fallbackLabel: String,
    tripInfo: JSONObject?,
    stops: JSONArray,
    currentStop: Int,
    flag: Boolean,
    notice: String,
    primaryLabel: String,
    primaryHint: String,
    cancelSeconds: Int,
    canCancel: Boolean,
    onCancel: () -> Unit,
    canEditRoute: Boolean,
    onEditStop: () -> Unit,
    onAddStop: () -> Unit,
    onInsertStop: () -> Unit,
    onPrimary: () -> Unit,
    onCallDriver: () -> Unit,
    onShare: () -> Unit,
    onSupport: () -> Unit,
    onDoNotGo: () -> Unit,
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
        TripDetailsSheetParitySheetScroll(scroll, drag, currentClose, scope)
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
                    // object or a blank label shows fallbackLabel, and that covers the no-stops
                    // case.
                    val title = if (first) startLabel else stop?.optString("label")?.takeIf { it.isNotBlank() } ?: fallbackLabel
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
                            Surface(onClick = onEditStop, modifier = Modifier.weight(1f), color = Color.Transparent) {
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
                            Surface(onClick = onInsertStop, modifier = Modifier.size(24.dp), shape = CircleShape, color = Color.White) {
                            }
                        }
                    }
                }
            }
            // A blank notice adds no text, so the route card keeps no empty gap.
            if (notice.isNotBlank()) {
                Text(notice, color = markRoad, fontSize = 12.sp, fontFamily = markManrope)
            }
        }
        // The primary action is always shown, with its label and hint passed in by the caller.
        Surface(onClick = onPrimary, shape = RoundedCornerShape(18.dp), color = markField) {
            PrimaryButtonContent(primaryLabel, primaryHint)
        }
        // The cancel button is shown only when canCancel is true, and cancelSeconds is forwarded
        // to its content.
        if (canCancel) {
            Surface(onClick = onCancel, shape = RoundedCornerShape(18.dp), color = markField) {
                SecondaryButtonContent(cancelSeconds)
            }
        }
        // Three fixed contact and help rows, each calling its own lambda.
        Column(
            Modifier.fillMaxWidth().background(markField, RoundedCornerShape(18.dp)),
            verticalArrangement = Arrangement.Top
        ) {
            DetailActionRowParity(Icons.Outlined.Call, "Связаться с водителем", onClick = onCallDriver)
            DetailActionRowParity(Icons.Outlined.Share, "Поделиться поездкой", onClick = onShare)
            DetailActionRowParity(Icons.Outlined.Info, "Помощь с заказом", onClick = onSupport)
        }
        // dangerVisible defaults to true, so the do-not-go action shows unless the caller hides
        // it.
        if (dangerVisible) {
            Surface(shape = RoundedCornerShape(18.dp), color = markDanger.copy(alpha = 0.08f)) { DangerButtonContent(onDoNotGo) }
        }
    }
}
