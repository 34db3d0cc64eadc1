/*
 * Lays out the route-stops bottom sheet. It works out the sheet's top edge and height from
 * measured positions held in shared states. It then pins a white rounded surface to the bottom of
 * a full-size box. The vertical drag offset is read from stopsSheetDragY, and the gesture handler
 * and body share the same states.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.comparisons.maxOf
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Нижний лист с остановками маршрута; перетаскивается вниз для закрытия. */
internal class OrderMapSheetContent(
    private val density: Density,
    private val fareExpanded: MutableState<Boolean>,
    private val stopsRowTop: MutableState<Dp>,
    private val orderSheetTop: MutableState<Dp>,
    private val fareHeroBottom: MutableState<Dp>,
    private val rootHeight: MutableState<Dp>,
    private val scope: CoroutineScope,
    private val stopsSheetDragY: MutableState<Float>,
    private val showStopsSheet: MutableState<Boolean>,
    private val routeAddresses: MutableState<List<RouteAddress>>,
    private val draggedStopIndex: MutableIntState,
    private val stopReorderDragY: MutableState<Float>,
    private val stopEditIndex: MutableIntState,
    private val searchSide: MutableState<String?>,
    private val destLabel: MutableState<String>,
    private val destLat: MutableState<Double?>,
    private val destLon: MutableState<Double?>,
    private val quote: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // With the fare panel expanded and the stops row below the order sheet's top, the sheet
        // starts at the lower of the stops row and 6dp under the fare hero; stopsRowTop 300dp,
        // orderSheetTop 250dp, fareHeroBottom 320dp gives max(300, 326) = 326dp.
        val effectiveSheetTop =
            if (fareExpanded.value && stopsRowTop.value > orderSheetTop.value) {
                maxOf(stopsRowTop.value, fareHeroBottom.value + 6.dp)
            } else {
                // Otherwise, including when the stops row is at or above the order sheet top, the
                // sheet simply starts at orderSheetTop.
                orderSheetTop.value
            }
        // Clamped so a top edge past the root height gives a zero-height sheet instead of a
        // negative one; 800dp root minus 326dp top gives 474dp.
        val sheetHeight = (rootHeight.value - effectiveSheetTop).coerceAtLeast(0.dp)
        // The drag limit is the larger of 96dp and 16% of the sheet height, so the percentage wins
        // only above 600dp; at density 2, 474dp gives 151.7px against 192px, so 192px is used.
        val dismissThresholdPx = max(with(density) { 96.dp.toPx() }, with(density) { sheetHeight.toPx() } * 0.16f)
        // Fixed 57dp in pixels, handed to the body as the stop reorder threshold.
        val reorderRowStepPx = with(density) { 57.dp.toPx() }
        Box(Modifier.fillMaxSize()) {
            // The offset uses the lambda form, so drag changes are read at placement rather than
            // recomposing the sheet.
            Surface(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .offset { IntOffset(0, stopsSheetDragY.value.roundToInt()) }
                        .fillMaxWidth()
                        .height(sheetHeight)
                        .pointerInput(showStopsSheet.value, dismissThresholdPx) {
                            // Keyed on visibility and the dismiss threshold, so the gesture block
                            // restarts with a fresh dismissThresholdPx whenever either changes.
                            handleStopsSheetDrag(dismissThresholdPx, scope, showStopsSheet, stopsSheetDragY)
                        }.clickable {},
                shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 16.dp,
            ) {
                SheetBody(
                    showStopsSheet = showStopsSheet,
                    stopsSheetDragY = stopsSheetDragY,
                    routeAddresses = routeAddresses,
                    draggedStopIndex = draggedStopIndex,
                    stopReorderDragY = stopReorderDragY,
                    stopReorderThreshold = reorderRowStepPx,
                    stopEditIndex = stopEditIndex,
                    searchSide = searchSide,
                    destLabel = destLabel,
                    destLat = destLat,
                    destLon = destLon,
                    quote = quote,
                )
            }
        }
    }
}
