/*
 * Renders the content of a bottom sheet that lists the route's stops and lets the passenger edit,
 * reorder, remove or add them. Every field is a state holder shared with the caller, so the sheet
 * writes straight into the order screen's state instead of returning results. Removing a stop
 * rewrites the destination fields from the new last stop and clears the quote. Editing or adding a
 * stop sets an edit index, hides the sheet and sets searchSide to "stop". SheetBody is how the
 * stops sheet shows it; stopNumber draws a stop's badge.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import org.json.JSONObject
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Implements a composable function type, so an instance can be passed wherever sheet content is
 * expected; it holds no state of its own.
 */
private class OrderMapStopsSheetContent(
    private val showStopsSheet: MutableState<Boolean>,
    private val stopsSheetDragY: MutableState<Float>,
    private val routeAddresses: MutableState<List<RouteAddress>>,
    private val draggedStopIndex: MutableIntState,
    private val stopReorderDragY: MutableState<Float>,
    private val reorderRowStepPx: Float,
    private val stopEditIndex: MutableIntState,
    private val searchSide: MutableState<String?>,
    private val destLabel: MutableState<String>,
    private val destLat: MutableState<Double?>,
    private val destLon: MutableState<Double?>,
    private val quote: MutableState<JSONObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // fillMaxSize gives the column a fixed height, which the weighted spacer below needs to
        // pin the button to the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A 24dp strip that centres the 48x5dp grab pill.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .size(48.dp, 5.dp)
                        .background(markField, RoundedCornerShape(99.dp))
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title take all leftover width, so the close button sits at
                // the right edge.
                androidx.compose.material3.Text(
                    "Остановки",
                    modifier = Modifier.weight(1f),
                    color = markInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
                // The close button passes both the visibility flag and the sheet's drag offset on
                // to the shared dismiss helper.
                androidx.compose.material3.Surface(
                    modifier = Modifier.size(44.dp),
                    shape = androidx.compose.foundation.shape.CircleShape,
                    color = markField,
                    onClick = {
                        dismissStopsSheet(
                            showStopsSheet,
                            stopsSheetDragY
                        )
                    }
                ) { Text("✕") }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Reading routeAddresses.value here makes the whole list recompose whenever a new list
            // is assigned to it.
            routeAddresses.value.forEachIndexed { i, p ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .offset {
                            // The offset lambda reads the drag state during placement, so it can
                            // move the row without a full recomposition. Only the dragged row
                            // moves. For example, a drag of 37.6px places it 38px lower, and every
                            // other row stays at 0.
                            IntOffset(
                                0,
                                if (draggedStopIndex.intValue == i) stopReorderDragY.value.roundToInt() else 0
                            )
                        }
                        .zIndex(if (draggedStopIndex.intValue == i) 1f else 0f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The stop's badge is drawn from its position i, so the numbers follow the
                    // current list order.
                    Surface(
                        Modifier.size(25.dp),
                        shape = CircleShape,
                        color = markAccent,
                        content = { stopNumber(i) }
                    )
                    Text(
                        p.label,
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                stopEditIndex.intValue = i
                                showStopsSheet.value = false
                                searchSide.value = "stop"
                            },
                        color = markInk,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = markManrope,
                        maxLines = 2
                    )
                    // The pointerInput keys are the row index and the sheet's visibility. When
                    // either one changes, the gesture block restarts, so it never works with an
                    // index that a removal or reorder has shifted.
                    Box(
                        Modifier
                            .size(34.dp)
                            .pointerInput(
                                i,
                                showStopsSheet.value
                            ) {
                                stopReorderDrag(
                                    i,
                                    draggedStopIndex,
                                    stopReorderDragY,
                                    reorderRowStepPx,
                                    routeAddresses,
                                    destLabel,
                                    destLat,
                                    destLon,
                                    quote
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "☰",
                            color = markRoad,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Removes the stop at i and then makes the new last stop the destination.
                    Surface(
                        Modifier
                            .size(30.dp)
                            .clickable {
                                // A fresh copy is assigned back to the state, because an in-place
                                // change to the old list would not be seen as a state change.
                                val list = routeAddresses.value.toMutableList()
                                list.removeAt(i)
                                routeAddresses.value = list
                                // Example: with [A, B, C], removing B leaves [A, C], and C's label
                                // and coordinates become the destination. Removing the only stop
                                // leaves an empty list, so the label becomes "" and both
                                // coordinates become null.
                                destLabel.value = list.lastOrNull()?.label ?: ""
                                destLat.value = list.lastOrNull()?.lat
                                destLon.value = list.lastOrNull()?.lon
                                // The quote is cleared after every removal, because the route it
                                // was priced for no longer exists.
                                quote.value = null
                            },
                        shape = CircleShape,
                        color = markDanger,
                        content = { Text("−") }
                    )
                }
                // Dividers appear only between rows. Three stops have lastIndex 2, so dividers
                // follow rows 0 and 1.
                if (i < routeAddresses.value.lastIndex) {
                    HorizontalDivider(color = markField)
                }
            }
            // Keeps at least 12dp between the list and the button, even when the weighted spacer
            // shrinks to nothing.
            Spacer(modifier = Modifier.height(12.dp))
            // Takes up the rest of the column height, which pushes the button to the bottom of the
            // sheet.
            Spacer(Modifier.weight(1f, true))
            // The button gets size < 3 as its second argument, so the limit is three stops.
            MarkPrimaryButton(
                "Добавить остановку",
                routeAddresses.value.size < 3
            ) {
                // The click handler checks the same limit again, so a tap does nothing at three or
                // more stops.
                if (routeAddresses.value.size < 3) {
                    // The new stop's index is the current size, one past the last index. With two
                    // stops the index is 2, a slot that does not exist yet.
                    stopEditIndex.intValue = routeAddresses.value.size
                    showStopsSheet.value = false
                    searchSide.value = "stop"
                }
            }
        }
    }
}

/** The stops sheet's body; stopReorderThreshold is how far a row is dragged to move one place. */
@Composable
internal fun SheetBody(
    showStopsSheet: MutableState<Boolean>,
    stopsSheetDragY: MutableState<Float>,
    routeAddresses: MutableState<List<RouteAddress>>,
    draggedStopIndex: MutableIntState,
    stopReorderDragY: MutableState<Float>,
    stopReorderThreshold: Float,
    stopEditIndex: MutableIntState,
    searchSide: MutableState<String?>,
    destLabel: MutableState<String>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    quote: MutableState<JSONObject?>,
) {
    OrderMapStopsSheetContent(
        showStopsSheet, stopsSheetDragY, routeAddresses, draggedStopIndex, stopReorderDragY, stopReorderThreshold,
        stopEditIndex, searchSide, destLabel, destLat, destLon, quote,
    )()
}

/** The stop's number in its badge, counted from 1. */
@Composable
private fun stopNumber(i: Int) {
    Box(contentAlignment = Alignment.Center) {
        Text("${i + 1}", color = markInk, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
    }
}
