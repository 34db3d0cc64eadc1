/*
 * Draws the address-picker overlay over a map: a fixed centre pin, a header with a back button and
 * a card showing the current picker label, and a confirm button at the bottom. The class holds
 * only state handles shared with the surrounding screen, and invoking it inside a
 * BoxWithConstraints reads and writes those states directly. The back button leaves picking mode
 * and calls restoreCameraAfterPicker. The confirm button, enabled only while pickerReady is true,
 * writes the chosen point into the origin, a stop or the destination, depending on the value of
 * picking, and then leaves picking mode.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Every constructor parameter is a state owned by the caller, and the class keeps nothing of its
 * own, so each recomposition works from the current values.
 */
internal class OrderMapBoxContent(
    private val session: SessionViewModel,
    private val picking: MutableState<String?>,
    private val seedPoint: MutableState<GeoPoint?>,
    private val originLat: MutableState<Double?>,
    private val originLon: MutableState<Double?>,
    private val destLat: MutableState<Double?>,
    private val destLon: MutableState<Double?>,
    private val routeFitIncludeUser: MutableState<Boolean>,
    private val routeFitEpoch: MutableIntState,
    private val mapCenter: MutableState<GeoPoint>,
    private val focusPoint: MutableState<GeoPoint?>,
    private val focusZoom: MutableState<Double>,
    private val focusEpoch: MutableIntState,
    private val pickerLabel: MutableState<String>,
    private val pickerReady: MutableState<Boolean>,
    private val originLabel: MutableState<String>,
    private val districtCode: MutableState<String>,
    private val routeAddresses: MutableState<List<RouteAddress>>,
    private val stopEditIndex: MutableIntState,
    private val destLabel: MutableState<String>,
) {
    /**
     * Takes the BoxWithConstraintsScope because the pin is placed from the map area's maxHeight,
     * and align is only available inside that scope.
     */
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // Центральный пин: стоит на 46% высоты области карты.
        val offsetY = scope.maxHeight * 0.46f
        // The box is top-centred and shifted down by offsetY minus 11 dp, which is half of the 22
        // dp marker, so the marker's centre lands at 46% of the height; for example, at 800 dp the
        // centre is at 368 dp and the box top at 357 dp.
        Box(
            modifier = with(scope) {
                Modifier
                    .align(Alignment.TopCenter)
            }.offset(x = 0.dp, y = offsetY - 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The dark 22 dp shadowed shape is declared first, so the 8 dp accent dot declared
            // after it is drawn on top, and contentAlignment centres both.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .rotate(-45f)
                    .shadow(8.dp, RoundedCornerShape(11.dp))
                    .background(markInk, RoundedCornerShape(11.dp)),
            )
            Box(modifier = Modifier.size(8.dp).background(markAccent, CircleShape))
        }
        // Шапка выбора адреса (кнопка назад + карточка адреса) и кнопка подтверждения внизу.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clears picking and seedPoint before the camera call, so the overlay closes
                // without touching any stored coordinates, and passes the origin, destination and
                // camera states on to restoreCameraAfterPicker.
                Surface(
                    onClick = {
                        picking.value = null
                        seedPoint.value = null
                        restoreCameraAfterPicker(
                            originLat = originLat, originLon = originLon, destLat = destLat, destLon = destLon,
                            routeFitIncludeUser = routeFitIncludeUser, routeFitEpoch = routeFitEpoch,
                            mapCenter = mapCenter, focusPoint = focusPoint, focusZoom = focusZoom,
                            focusEpoch = focusEpoch,
                        )
                    },
                    modifier = Modifier.size(46.dp),
                    shape = CircleShape,
                    color = Color.White,
                    shadowElevation = 8.dp,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = markInk,
                    )
                }
                // Карточка адреса.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .shadow(8.dp, RoundedCornerShape(16.dp))
                            .background(Color.White.copy(alpha = 0.98f), RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Any picking value other than "origin", including "stop" and null, shows the
                    // title "Куда".
                    Text(
                        text = if (picking.value == "origin") "Откуда" else "Куда",
                        color = markRoad,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = markManrope,
                    )
                    // A blank or whitespace-only label shows the hint "Сдвиньте карту" instead.
                    Text(
                        text = pickerLabel.value.ifBlank { "Сдвиньте карту" },
                        color = markInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = markManrope,
                    )
                }
            }
            // The weighted spacer takes all the free height, which pushes the confirm button to
            // the bottom above the navigation bar.
            Spacer(Modifier.weight(1f))
            // Clicks are blocked by enabled when the picker is not ready, and onClick checks
            // pickerReady again at the moment of the click.
            Surface(
                onClick = {
                    if (pickerReady.value) {
                        // With no picking mode set, the click returns from the lambda and changes
                        // nothing.
                        val kind = picking.value ?: return@Surface
                        // A set seedPoint takes priority over the map centre as the chosen point.
                        val point = seedPoint.value ?: mapCenter.value
                        if (kind == "origin") {
                            originLat.value = point.latitude
                            originLon.value = point.longitude
                            originLabel.value = pickerLabel.value
                            // The district update gets the session and the new origin coordinates
                            // together with the districtCode state.
                            setDistrictIfNeeded(session, districtCode, point.latitude, point.longitude)
                        } else if (kind == "stop") {
                            val item = RouteAddress(pickerLabel.value, point.latitude, point.longitude)
                            val updated = routeAddresses.value.toMutableList()
                            // An editIndex equal to the list size adds a new stop, and a valid
                            // index replaces that entry; any other value, such as -1, leaves the
                            // list as it is, but the destination is still refreshed from its last
                            // entry.
                            val editIndex = stopEditIndex.intValue
                            // Новая остановка вставляется перед последним адресом (не более трёх адресов).
                            if (editIndex == updated.size && updated.size < 3) {
                                // Example: the list [A, B] with editIndex 2 inserts at index 1 and
                                // gives [A, new, B], so B stays last. An empty list with editIndex
                                // 0 coerces index -1 to 0 and gives [new]. A list of size 3 with
                                // editIndex 3 matches neither branch.
                                updated.add((updated.size - 1).coerceAtLeast(0), item)
                            } else if (editIndex in updated.indices) {
                                updated[editIndex] = item
                            }
                            // A new list is assigned, not the old one changed in place, so readers
                            // of the state see the update.
                            routeAddresses.value = updated
                            // The destination always mirrors the last route entry, and an empty
                            // list sets the label to "" and both coordinates to null.
                            val last = updated.lastOrNull()
                            destLabel.value = last?.label ?: ""
                            destLat.value = last?.lat
                            destLon.value = last?.lon
                            // Reset to -1, which matches neither branch above until the caller
                            // sets a new index.
                            stopEditIndex.intValue = -1
                        } else {
                            // Any other kind sets the destination and replaces the whole route
                            // with this single address, which drops all stops.
                            destLat.value = point.latitude
                            destLon.value = point.longitude
                            destLabel.value = pickerLabel.value
                            routeAddresses.value = listOf(
                                RouteAddress(pickerLabel.value, point.latitude, point.longitude),
                            )
                        }
                        // Picking mode is cleared only after all the writes above, in every
                        // branch.
                        picking.value = null
                        seedPoint.value = null
                        // When the origin or the destination still lacks a coordinate, the camera
                        // moves to the chosen point at zoom 16; when all four are set, this click
                        // makes no camera call.
                        val bothPresent = originLat.value != null && originLon.value != null && destLat.value != null && destLon.value != null
                        if (!bothPresent) {
                            focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, point, 16.0)
                        }
                    }
                },
                enabled = pickerReady.value,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 18.dp)
                        .height(56.dp),
                shape = CircleShape,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                color = Color.Transparent,
            ) {
                // The Surface is transparent and has no elevation, so everything visible on the
                // button comes from ReadyButtonContent, which receives the ready state.
                ReadyButtonContent(pickerReady)()
            }
        }
    }
}
