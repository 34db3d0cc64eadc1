/*
 * The passenger's order map. OrderMapScreenIos owns every state the order-map pieces take as
 * MutableState: the route (origin, destination and routeAddresses, the last of which is the
 * destination), the map camera (mapCenter, focus* and routeFit* epochs the map applies), the
 * address search side, the map picker, the quote and the error. It creates the osmdroid map,
 * runs restoreOrderMap on entry, re-quotes on every route change and places the order with
 * PlaceOrderJob. The order sheet also holds the stops row, the fare classes (FareSheetContent,
 * whose height is dragged), the comment and the payment; the stops and comment sheets open over
 * it. The small helpers the pieces call (focusOn, setDistrictIfNeeded, startPicking,
 * restoreCameraAfterPicker, applyMyLocation) live at the end of this file.
 */
package ru.callerex.app.ui.passenger

import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MarkLiveMapArt
import ru.callerex.app.ui.map.MarkLocation
import ru.callerex.app.ui.map.MarkOrganizationPin
import ru.callerex.app.ui.map.clearMarkTripOverlays
import ru.callerex.app.ui.map.markLiveMapView
import ru.callerex.app.ui.map.paintMarkTrip
import ru.callerex.app.ui.map.rememberMarkOrganizations
import ru.callerex.app.ui.theme.MarkBurgerButton
import ru.callerex.app.ui.theme.MarkError
import ru.callerex.app.ui.theme.MarkLocateButton
import ru.callerex.app.ui.theme.MarkMapWash
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * forPassenger is false while another car is ordered over a live trip: the active order is then
 * not reopened, and the open orders are offered through "К поездке" instead.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OrderMapScreenIos(
    session: SessionViewModel,
    forPassenger: Boolean = true,
    onLoginClick: () -> Unit,
    onPaymentClick: () -> Unit,
    onMenu: () -> Unit,
    onOrderCreated: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // Coroutines started from this scope, such as the locate calls, the ride check and the order
    // placement, are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Маршрут: откуда, куда и адреса после отправления (последний из них — пункт назначения).
    val originLat = remember { mutableStateOf<Double?>(null) }
    // Latitude and longitude are separate states. startPicking and restoreCameraAfterPicker build
    // a point only when both are set, while the fare block and the price row check the latitudes
    // alone.
    val originLon = remember { mutableStateOf<Double?>(null) }
    // Blank until an address is chosen, and OrderAddressRow then shows its "Выберите адрес"
    // fallback instead of an empty line.
    val originLabel = remember { mutableStateOf("") }
    val destLat = remember { mutableStateOf<Double?>(null) }
    val destLon = remember { mutableStateOf<Double?>(null) }
    val destLabel = remember { mutableStateOf("") }
    // An empty list hides the stops row entirely. A list holding only the destination shows the
    // row with "Без остановок", and each earlier entry is drawn on the map as a stop marker
    // numbered from 1.
    val routeAddresses = remember { mutableStateOf<List<RouteAddress>>(emptyList()) }
    // -1 means no stop is being edited. startPicking reads it through getOrNull, so -1 or any
    // index past the list gives no seed point, and the picker opens at the current map centre
    // without being ready.
    val stopEditIndex = remember { mutableIntStateOf(-1) }
    // Seeded from the session only once. After that, setDistrictIfNeeded updates this state and
    // the session together.
    val districtCode = remember { mutableStateOf(session.districtCode) }
    // Null until a fix arrives. While it is null the map gets no GPS position, and a route fit
    // cannot include the user.
    val userFix = remember { mutableStateOf<Location?>(null) }
    // Set as soon as locate is pressed, and it drives the spinner on both locate buttons. A
    // refused permission resets it directly.
    val pendingLocate = remember { mutableStateOf(false) }
    // Поиск адреса ("origin", "destination", "stop") и выбор точки на карте.
    val searchSide = remember { mutableStateOf<String?>(null) }
    // Non-null while the map picker is open. The picker layer then replaces the order sheet,
    // organization loading is switched off and the selected place card is cleared.
    val picking = remember { mutableStateOf<String?>(null) }
    val pickerLabel = remember { mutableStateOf("") }
    // startPicking sets this only when the side already has a point, so the picker starts ready on
    // an existing address and not ready on an empty one.
    val pickerReady = remember { mutableStateOf(false) }
    val seedPoint = remember { mutableStateOf<GeoPoint?>(null) }
    val pickerLocateHoldUntil = remember { mutableStateOf(0L) }
    // Set by tapping an organization marker. It is cleared by tapping its card and on every change
    // of picking.
    val selectedPlace = remember { mutableStateOf<MarkOrganizationPin?>(null) }
    // Камера: центр карты и запросы на перелёт к точке или на вписывание маршрута.
    val mapCenter = remember { mutableStateOf(GeoPoint(63.4303, 48.7088)) }
    // mapCenter begins at the same coordinates as UDORSKY_CENTER below. The map factory reads the
    // zoom once, and after that PassengerMapListener only reports it back, so writing mapZoom does
    // not move the map.
    val mapZoom = remember { mutableStateOf(15.5) }
    // Null until the map reports its first viewport.
    val mapViewport = remember { mutableStateOf<BoundingBox?>(null) }
    // focusPoint and focusZoom are read only when focusEpoch moves, so setting them alone does not
    // move the map. focusOn sets all three together.
    val focusPoint = remember { mutableStateOf<GeoPoint?>(null) }
    val focusZoom = remember { mutableStateOf(16.0) }
    // These are counters, not flags. The map's update block compares each one against the last
    // value it applied, so asking twice for the same point or route still animates twice.
    val focusEpoch = remember { mutableIntStateOf(0) }
    val routeFitEpoch = remember { mutableIntStateOf(0) }
    // Decides whether the route fit adds the user's fix to the points. restoreCameraAfterPicker
    // clears it before it requests a fit.
    val routeFitIncludeUser = remember { mutableStateOf(false) }
    // Цена, линия маршрута и заказ.
    val selectedCarClass = remember { mutableStateOf("ECONOMY") }
    // Null until the route is priced. A signed-in passenger can order only while it is set. Its id
    // goes to PlaceOrderJob and its fare_kopecks to the price label.
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val routePoints = remember { mutableStateOf<List<GeoPoint>>(emptyList()) }
    val routeConfirmed = remember { mutableStateOf(false) }
    val quoteFailed = remember { mutableStateOf(false) }
    // The committed comment. The order row shows it, or "Для водителя" when it is blank, and the
    // comment sheet writes it back from commentDraft.
    val comment = remember { mutableStateOf("") }
    // Null means no message. After PlaceOrderJob returns, a null error is what lets onOrderCreated
    // fire.
    val error = remember { mutableStateOf<String?>(null) }
    // Keeps the order button disabled while PlaceOrderJob runs.
    val placing = remember { mutableStateOf(false) }
    // Filled on entry by restoreOrderMap. The "К поездке" button is shown while it has any entry.
    val openOrders = remember { mutableStateOf(JSONArray()) }
    // openRides and showRidePicker are handed to ReturnRideCheck, and they feed the ride list
    // drawn over everything at the end of the screen.
    val openRides = remember { mutableStateOf(JSONArray()) }
    val showRidePicker = remember { mutableStateOf(false) }
    // Листы над заказом (остановки, комментарий), тарифы и места, которые они занимают на экране.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Read afresh on every recomposition and passed to the comment sheet as a plain Boolean, so
    // pointerInput blocks keyed on it restart whenever the keyboard shows or hides. isImeVisible
    // is why the screen opts in to ExperimentalLayoutApi.
    val commentKeyboardVisible = WindowInsets.isImeVisible
    // Zero until the root Box is first laid out. Values derived from it, such as maxFareSheetPx
    // and the overlay sheets' heights, are zero or clamped until then.
    val rootHeight = remember { mutableStateOf(0.dp) }
    // orderSheetTop, stopsRowTop and fareHeroBottom are edges in root coordinates, in dp, written
    // by onGloballyPositioned. The stops and comment sheets read them to place their tops, and the
    // route fit reads orderSheetTop.
    val orderSheetTop = remember { mutableStateOf(0.dp) }
    val stopsRowTop = remember { mutableStateOf(0.dp) }
    val fareHeroBottom = remember { mutableStateOf(0.dp) }
    val showStopsSheet = remember { mutableStateOf(false) }
    // Drag offsets of the stops sheet and of a stop being reordered live here, so they outlast the
    // sheet being hidden. The stops row resets the sheet offset before each opening.
    val stopsSheetDragY = remember { mutableStateOf(0f) }
    // -1 means no stop is being dragged.
    val draggedStopIndex = remember { mutableIntStateOf(-1) }
    val stopReorderDragY = remember { mutableStateOf(0f) }
    val showCommentSheet = remember { mutableStateOf(false) }
    // Set true and back to false around the comment commit in both of the comment sheet's close
    // paths.
    val commentClosing = remember { mutableStateOf(false) }
    // A working copy of the comment. The comment row copies comment into it on each opening, so an
    // unsaved draft is replaced with the committed text the next time the sheet opens.
    val commentDraft = remember { mutableStateOf("") }
    val commentDragPx = remember { mutableStateOf(0f) }
    // Read by both overlay sheets to decide whether they start below the fare block.
    val fareExpanded = remember { mutableStateOf(false) }
    val showFareDetails = remember { mutableStateOf(false) }
    // While true, the order sheet is held at fareDragHeightPx instead of its natural height, and
    // fareCompactHeightPx stops being updated.
    val fareHeightLocked = remember { mutableStateOf(false) }
    val fareDragging = remember { mutableStateOf(false) }
    val fareAnimationJob = remember { mutableStateOf<Job?>(null) }
    val fareDragHeightPx = remember { mutableStateOf(0f) }
    // fareCurrentHeightPx is the sheet's measured height after every layout. fareCompactHeightPx
    // keeps the last height measured while the sheet was unlocked and had no details showing.
    val fareCurrentHeightPx = remember { mutableStateOf(0f) }
    val fareCompactHeightPx = remember { mutableStateOf(0f) }
    // The expanded fare sheet leaves the top eighth of the screen to the map.
    val maxFareSheetPx = with(density) { rootHeight.value.toPx() } * 0.88f
    // Loops between 0.12 and 0.25, taking 900 ms each way and reversing direction, and the value
    // is passed to QuoteFareLabel.
    val farePulse = rememberInfiniteTransition(label = "fare pulse").animateFloat(
        0.12f, 0.25f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "fare pulse",
    )

    // The permission answer is applied only when something was granted; a refusal just ends the
    // pending locate.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            // The launcher callback is not a suspend context, so the locate work is launched in
            // the screen's scope.
            scope.launch {
                permissionLocate(
                    context, pendingLocate, picking, scope, !forPassenger, userFix, seedPoint, pickerLocateHoldUntil,
                    mapCenter, focusPoint, focusZoom, focusEpoch, pickerReady, session, districtCode, pickerLabel,
                    originLat, originLon, originLabel, error,
                )
            }
        } else {
            // On refusal no locate is attempted, and clearing the flag stops the buttons' spinner.
            pendingLocate.value = false
        }
    }
    // pendingLocate is set first, so the spinner shows while the permission dialog is up. Without
    // permission, the rest happens in the launcher's callback; with permission, locateMe runs
    // straight away.
    val locate: () -> Unit = {
        pendingLocate.value = true
        if (!MarkLocation.hasPermission(context)) {
            permissionLauncher.launch(MarkLocation.requiredPermissions())
        } else {
            scope.launch {
                locateMe(
                    context, true, picking, scope, !forPassenger, userFix, seedPoint, pickerLocateHoldUntil,
                    mapCenter, focusPoint, focusZoom, focusEpoch, pickerReady, session, districtCode, pickerLabel,
                    originLat, originLon, originLabel, error, pendingLocate,
                )
            }
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        restoreOrderMap(
            context, permissionLauncher, forPassenger, session, originLat, originLabel, scope, !forPassenger,
            userFix, picking, seedPoint, pickerLocateHoldUntil, mapCenter, focusPoint, focusZoom, focusEpoch,
            pickerReady, districtCode, pickerLabel, originLon, openOrders,
        )
    }
    // Every route change cancels the quote still in flight and starts a new one.
    LaunchedEffect(originLat.value, originLon.value, destLat.value, destLon.value, routeAddresses.value) {
        // LaunchedEffect cancels its previous run when a key changes, which is what drops the
        // quote in flight. The labels and the car class are not keys, so a label change alone does
        // not re-run this. The class has its own effect below.
        runRouteQuote(
            session, originLat, originLon, destLat, destLon, originLabel, destLabel, routeAddresses,
            selectedCarClass, districtCode, quote, routePoints, routeConfirmed, quoteFailed, routeFitEpoch,
            routeFitIncludeUser, picking, mapCenter, focusPoint, focusZoom, focusEpoch, error,
        )
    }
    // Also runs once on entry with "ECONOMY", because a LaunchedEffect starts at first composition
    // as well as on each key change.
    LaunchedEffect(selectedCarClass.value) {
        refreshQuote(
            session, quote, originLat, originLon, destLat, destLon, routeAddresses, destLabel, originLabel,
            selectedCarClass, error,
        )
    }
    // Every map pan writes mapCenter. While the picker is open, each move restarts this effect and
    // cancels the label work for the previous position.
    LaunchedEffect(picking.value, mapCenter.value) {
        updatePickerLabel(session, picking, pickerLocateHoldUntil, seedPoint, mapCenter, pickerReady, pickerLabel, districtCode)
    }
    // ClearSelectedPlaceJob is built and invoked at once. It also runs on entry, since picking
    // starts out null.
    LaunchedEffect(picking.value) { ClearSelectedPlaceJob(picking, selectedPlace)() }

    // Loading is switched off while the picker is open. The pins returned are drawn again as
    // markers on each map update.
    val organizations = rememberMarkOrganizations(
        session.api, mapZoom.value, mapViewport.value, enabled = picking.value == null, district = districtCode.value,
    )
    // Remembered per session and given the state objects themselves, not their values, so it sees
    // every later change without being rebuilt. A new session builds a new instance.
    val search = remember(session) {
        OrderMapAddressSearch(
            session, originLabel, routeAddresses, stopEditIndex, destLabel, districtCode, originLat, userFix,
            mapCenter, originLon, searchSide, destLat, destLon, picking, pickerLabel, pickerReady, seedPoint,
            focusPoint, focusZoom, focusEpoch,
        )
    }
    // Built the same way as the search, and called as picker(this) with the BoxWithConstraints
    // scope while a side is being picked.
    val picker = remember(session) {
        OrderMapBoxContent(
            session, picking, seedPoint, originLat, originLon, destLat, destLon, routeFitIncludeUser, routeFitEpoch,
            mapCenter, focusPoint, focusZoom, focusEpoch, pickerLabel, pickerReady, originLabel, districtCode,
            routeAddresses, stopEditIndex, destLabel,
        )
    }
    // The focus and fit epochs the map has already applied.
    val applied = remember { intArrayOf(0, 0) }

    // The root's measured height is stored as rootHeight in dp on every layout.
    Box(
        Modifier
            .fillMaxSize()
            .background(MarkMapWash)
            .onGloballyPositioned { rootHeight.value = with(density) { it.size.height.toDp() } },
    ) {
        // The factory builds the map once. update runs again whenever a state it reads changes,
        // and each time it calls clearMarkTripOverlays and then draws the trip, the stop markers
        // and the organization pins again.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                markLiveMapView(ctx, mapZoom.value, mapCenter.value).apply {
                    overlays.add(MapEventsOverlay(NoOpMapEventsReceiver()))
                    // Keeps mapZoom and mapViewport in step with the map, and these feed the
                    // organization lookup.
                    addMapListener(PassengerMapListener({ zoom, box -> mapZoom.value = zoom; mapViewport.value = box }, this))
                    // Each move writes the new centre, which restarts the picker label effect.
                    addMapListener(MapViewportListener(this) { _, _, center -> mapCenter.value = center })
                }
            },
            onRelease = { it.onDetach() },
            update = { map ->
                map.clearMarkTripOverlays()
                val fix = userFix.value
                map.paintMarkTrip(
                    routePoints.value, pickupLat = originLat.value, pickupLon = originLon.value,
                    destLat = destLat.value, destLon = destLon.value,
                    gpsLat = fix?.latitude, gpsLon = fix?.longitude, gpsAccuracyMeters = fix?.accuracy,
                )
                routeAddresses.value.dropLast(1).forEachIndexed { i, stop ->
                    map.overlays.add(MarkLiveMapArt.stopMarker(map, stop.lat, stop.lon, i + 1))
                }
                organizations.forEach { pin ->
                    map.overlays.add(MarkLiveMapArt.organizationMarker(map, pin).apply {
                        // Returning true tells osmdroid the click is handled. A marker whose
                        // relatedObject is not an organization pin sets selectedPlace to null,
                        // which hides the card.
                        setOnMarkerClickListener { marker, _ ->
                            selectedPlace.value = marker.relatedObject as? MarkOrganizationPin
                            true
                        }
                    })
                }
                if (focusEpoch.intValue != applied[0]) {
                    // The epoch is recorded before animating, so each request applies once. Both
                    // counters and both applied values start at 0, so the first update animates
                    // nothing. applied is a plain array, so writing it causes no recomposition.
                    applied[0] = focusEpoch.intValue
                    // A null focusPoint still uses up the epoch without moving the map. The flight
                    // takes 600 ms.
                    focusPoint.value?.let { map.controller.animateTo(it, focusZoom.value, 600L) }
                }
                if (routeFitEpoch.intValue != applied[1]) {
                    applied[1] = routeFitEpoch.intValue
                    // The fix is appended only when routeFitIncludeUser is set and a fix exists.
                    val points = routePoints.value +
                        listOfNotNull(fix?.takeIf { routeFitIncludeUser.value }?.let { GeoPoint(it.latitude, it.longitude) })
                    // With fewer than two points there is nothing to fit. The epoch is already
                    // recorded, so the request is dropped, not retried.
                    if (points.size >= 2) {
                        // Posted so the fit runs after the view has been laid out. A map that
                        // still has no size skips the fit for good, for the same reason as above.
                        map.post {
                            if (map.width > 0 && map.height > 0) {
                                // The route is fitted into the map above the order sheet: its middle
                                // goes half the covered height above the map's centre.
                                val covered = with(density) { (rootHeight.value - orderSheetTop.value).roundToPx() }.coerceIn(0, map.height - 360)
                                val box = BoundingBox.fromGeoPoints(points)
                                val tiles = MapView.getTileSystem()
                                // The box is fitted into the map width less 240px and the
                                // uncovered height less 240px. A 1080×1600px map with 600px
                                // covered gives 840×760px, and the zoom is then clamped to the
                                // map's limits.
                                val zoom = tiles.getBoundingBoxZoom(box, map.width - 240, map.height - covered - 240)
                                    .coerceIn(map.minZoomLevel, map.maxZoomLevel)
                                val size = TileSystem.MapSize(zoom)
                                // Example in Mercator pixels at that zoom: north at 1000, south at
                                // 1400 and 600px covered give y = 1500. That is 300px below the
                                // route's middle at 1200, so once the map is centred there the
                                // route sits 300px higher on screen.
                                val y = (tiles.getMercatorYFromLatitude(box.actualNorth, size, false) +
                                    tiles.getMercatorYFromLatitude(box.actualSouth, size, false) + covered) / 2
                                val x = tiles.getMercatorXFromLongitude(box.centerLongitude, size, false)
                                map.controller.animateTo(tiles.getGeoFromMercator(x, y, size, null, false, false), zoom, null)
                            }
                        }
                    }
                }
                map.invalidate()
            },
        )

        // While picking, the picker owns this layer, and the order sheet and its overlay sheets
        // are not composed. The search layer after this block is still drawn.
        if (picking.value != null) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                picker(this)
                // Raised 90dp above the navigation bar, over the picker's own content.
                MarkLocateButton(
                    onClick = locate,
                    modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 16.dp, bottom = 90.dp),
                    isLoading = pendingLocate.value,
                )
            }
        } else if (searchSide.value == null) {
            // Reached only when neither the picker nor the search is open. While the search is
            // open, only the search layer drawn after this is shown.
            MarkBurgerButton(onMenu, Modifier.statusBarsPadding().padding(start = 14.dp, top = 10.dp))
            if (openOrders.value.length() > 0) {
                // The check runs in a coroutine. It receives onOrderCreated together with
                // openRides and showRidePicker, the states behind the ride list at the end of the
                // screen.
                Surface(
                    onClick = { scope.launch { ReturnRideCheck(onOrderCreated, session, openRides, showRidePicker).check() } },
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(end = 14.dp, top = 14.dp),
                    shape = CircleShape,
                    color = markInk,
                    shadowElevation = 8.dp,
                ) {
                    Text(
                        "К поездке", Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope,
                    )
                }
            }
            // Карточка организации, выбранной на карте; касание закрывает её.
            selectedPlace.value?.let { place ->
                Column(
                    Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(start = 72.dp, end = 16.dp, top = 70.dp)
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(18.dp))
                        .clickable { selectedPlace.value = null }
                        .padding(14.dp),
                ) {
                    Text(place.label, color = markInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
                    // The second line appears only when the note has visible text.
                    if (place.note.isNotBlank()) Text(place.note, color = markRoad, fontSize = 13.sp, fontFamily = markManrope)
                }
            }
            // Stacks the locate button right above the order sheet, so the button moves with the
            // sheet's height.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                MarkLocateButton(
                    onClick = locate,
                    modifier = Modifier.align(Alignment.End).padding(end = 16.dp, bottom = 12.dp),
                    isLoading = pendingLocate.value,
                )
                // The sheet takes its natural height until a fare drag or settle locks it to
                // fareDragHeightPx; its natural height without the fare details is the compact one.
                Surface(
                    modifier = Modifier
                        .onGloballyPositioned { c ->
                            orderSheetTop.value = with(density) { c.boundsInRoot().top.toDp() }
                            // fareCurrentHeightPx follows every layout. The compact height is
                            // taken only from unlocked layouts without details, so an expanded or
                            // dragged sheet never overwrites it.
                            fareCurrentHeightPx.value = c.size.height.toFloat()
                            if (!fareHeightLocked.value && !showFareDetails.value) fareCompactHeightPx.value = c.size.height.toFloat()
                        }
                        .then(if (fareHeightLocked.value) Modifier.height(with(density) { fareDragHeightPx.value.toDp() }) else Modifier)
                        .pointerInput(maxFareSheetPx) {
                            // Keyed on maxFareSheetPx, so the detector restarts with the new limit
                            // when the root height changes. An 800dp root at density 2 gives
                            // 1600px × 0.88 = 1408px. Before the root is measured, the limit is 0.
                            orderMapFareDragGestures(
                                scope, fareAnimationJob, fareHeightLocked, fareDragHeightPx, fareCurrentHeightPx, fareExpanded,
                                fareDragging, fareCompactHeightPx, originLat, destLat, showFareDetails, maxFareSheetPx,
                            )
                        },
                    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                    color = Color.White,
                    shadowElevation = 14.dp,
                ) {
                    Column(
                        Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            Modifier
                                .align(Alignment.CenterHorizontally)
                                .size(44.dp, 5.dp)
                                .background(markField, RoundedCornerShape(99.dp)),
                        )
                        // Opens the address search for the origin, and the search layer then hides
                        // this whole sheet.
                        OrderAddressRow("Откуда", originLabel.value) { searchSide.value = "origin" }
                        // The route's last address is the destination; the ones before it are the stops.
                        if (routeAddresses.value.isNotEmpty()) {
                            // The stops row's top is recorded for the overlay sheets. A tap resets
                            // the stops sheet offset before showing it, so the sheet opens at
                            // rest.
                            OrderAddressRow(
                                "Остановки",
                                routeAddresses.value.dropLast(1).joinToString(" · ") { it.label }.ifBlank { "Без остановок" },
                                Modifier.onGloballyPositioned { stopsRowTop.value = with(density) { it.boundsInRoot().top.toDp() } },
                            ) {
                                stopsSheetDragY.value = 0f
                                showStopsSheet.value = true
                            }
                        }
                        OrderAddressRow("Куда", destLabel.value) { searchSide.value = "destination" }
                        // The fare classes appear only once both ends have a latitude.
                        AnimatedVisibility(originLat.value != null && destLat.value != null) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                FareSheetContent(
                                    maxFareSheetPx, density, scope, selectedCarClass, quote, fareAnimationJob, fareHeightLocked,
                                    fareDragHeightPx, fareCurrentHeightPx, fareCompactHeightPx, fareDragging, fareExpanded,
                                    originLat, destLat, showFareDetails, quoteFailed, fareHeroBottom,
                                )
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Opening copies the committed comment into the draft and resets the
                            // drag offset, so the sheet always starts at rest with the saved text.
                            OrderAddressRow("Комментарий", comment.value.ifBlank { "Для водителя" }, Modifier.weight(1f)) {
                                commentDraft.value = comment.value
                                commentDragPx.value = 0f
                                showCommentSheet.value = true
                            }
                            // The label comes from session.paymentCash. The choice itself is made
                            // through onPaymentClick.
                            OrderAddressRow(
                                "Оплата", if (session.paymentCash) "Наличные" else "Перевод водителю", Modifier.weight(1f),
                                onClick = onPaymentClick,
                            )
                        }
                        error.value?.let { MarkError(it) }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Стоимость поездки", Modifier.weight(1f),
                                color = markRoad, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope,
                            )
                            // Without both latitudes, the price area asks for a route instead of
                            // showing a fare.
                            if (originLat.value == null || destLat.value == null) {
                                Text(
                                    "Укажите маршрут",
                                    color = markInk, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = markManrope,
                                )
                            } else {
                                // With no quote the label gets null. A quote without fare_kopecks
                                // gives 0, because JSONObject.optInt returns 0 for a missing key.
                                QuoteFareLabel(quoteFailed, farePulse)(quote.value?.optInt("fare_kopecks"))
                            }
                        }
                        // A guest can always press the button, which leads to sign-in; a signed-in
                        // passenger only once the route has a price.
                        MarkPrimaryButton(
                            text = if (session.loggedIn) "Заказать" else "Войти и заказать",
                            enabled = !placing.value && (!session.loggedIn || quote.value != null),
                        ) {
                            // A guest is only sent to sign-in, and nothing is placed.
                            if (!session.loggedIn) {
                                onLoginClick()
                            } else {
                                scope.launch {
                                    // Set before PlaceOrderJob and cleared after it returns, which
                                    // keeps the button disabled in between.
                                    placing.value = true
                                    // PlaceOrderJob is built and invoked at once inside the
                                    // coroutine, so the lines after it run only once the call has
                                    // returned.
                                    PlaceOrderJob(
                                        quote.value?.optString("id").orEmpty(), session, error, originLat, originLon,
                                        destLat, destLon, originLabel, destLabel, routeAddresses, selectedCarClass,
                                        quote, comment,
                                    )()
                                    placing.value = false
                                    // PlaceOrderJob leaves the new id in the session, or a message in error.
                                    if (error.value == null) session.passengerOrderId?.let(onOrderCreated)
                                }
                            }
                        }
                    }
                }
            }

            // The stops and comment sheets cover the order sheet, under the fare details when they are open.
            AnimatedVisibility(showStopsSheet.value, enter = fadeIn(), exit = fadeOut()) {
                // The scrim fades in and out while the sheet slides, and showStopsSheet drives
                // both.
                OrderMapStopsSheetScrim(showStopsSheet, stopsSheetDragY)(this)
            }
            // slideInVertically { it } starts the sheet one full height below its place, and the
            // exit slides it back there.
            AnimatedVisibility(showStopsSheet.value, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
                OrderMapSheetContent(
                    density, fareExpanded, stopsRowTop, orderSheetTop, fareHeroBottom, rootHeight, scope, stopsSheetDragY,
                    showStopsSheet, routeAddresses, draggedStopIndex, stopReorderDragY, stopEditIndex, searchSide, destLabel,
                    destLat, destLon, quote,
                )(this)
            }
            AnimatedVisibility(showCommentSheet.value, enter = fadeIn(), exit = fadeOut()) {
                // Receives the same layout and commit states as the comment sheet, but no drag
                // offset or density.
                OrderMapCommentScrim(
                    fareExpanded, stopsRowTop, orderSheetTop, fareHeroBottom, rootHeight, commentKeyboardVisible, focusManager,
                    keyboardController, scope, commentClosing, commentDraft, comment, showCommentSheet,
                )
            }
            AnimatedVisibility(showCommentSheet.value, enter = slideInVertically { it }, exit = slideOutVertically { it }) {
                // Rebuilt on each recomposition of this block. It keeps only references to the
                // screen's states, so the draft and the drag offset carry over across rebuilds.
                val sheet = OrderMapCommentSheet(
                    fareExpanded, stopsRowTop, orderSheetTop, fareHeroBottom, rootHeight, commentKeyboardVisible, density,
                    focusManager, keyboardController, scope, commentDragPx, showCommentSheet, commentClosing, commentDraft, comment,
                )
                // Content is an extension on AnimatedVisibilityScope declared inside the sheet
                // class. It therefore needs the sheet as receiver through with, and this scope as
                // the extension receiver.
                with(sheet) { Content() }
            }
        }

        // Drawn after the map layers, so the search covers them. It is called for a null side as
        // well, and AnimatedContent animates each change of side, opening and closing included.
        AnimatedContent(targetState = searchSide.value, label = "address search") { side -> search(this, side) }

        // Drawn last, over the search and everything else. Tapping the dimmed backdrop closes it.
        if (showRidePicker.value) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable { showRidePicker.value = false }) {
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                        .navigationBarsPadding()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Ваши поездки", color = markInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
                    for (i in 0 until openRides.value.length()) {
                        // Entries that are not JSON objects are skipped.
                        val ride = openRides.value.optJSONObject(i) ?: continue
                        Text(
                            "${ride.optString("origin_name")} → ${ride.optString("destination_name")}",
                            Modifier
                                .fillMaxWidth()
                                .background(markField, RoundedCornerShape(16.dp))
                                .clickable {
                                    showRidePicker.value = false
                                    // Choosing a ride closes the list and hands its id to the same
                                    // callback that receives a newly placed order.
                                    onOrderCreated(ride.optString("id"))
                                }
                                .padding(14.dp),
                            color = markInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope,
                        )
                    }
                }
            }
        }
    }
}

/** One line of the order sheet (an address, the stops, the comment, the payment); tapping it opens its choice. */
@Composable
private fun OrderAddressRow(title: String, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole row is the click target. Callers pass weight modifiers to the paired comment and
    // payment rows.
    Column(
        modifier
            .fillMaxWidth()
            .background(markField, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(title, color = markRoad, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
        // A blank label shows "Выберите адрес", and the label is limited to a single line.
        Text(
            label.ifBlank { "Выберите адрес" },
            color = markInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope, maxLines = 1,
        )
    }
}

/** Asks the map to fly to the point: the centre moves at once, the map follows the new epoch. */
internal fun focusOn(
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
    point: GeoPoint,
    zoom: Double,
) {
    // The centre is written at once, so effects keyed on mapCenter, such as the picker label, run
    // for the target before the map has moved.
    mapCenter.value = point
    focusPoint.value = point
    focusZoom.value = zoom
    // Bumping the epoch is what makes the map's update block animate to focusPoint at focusZoom,
    // once, even if the point is unchanged.
    focusEpoch.intValue += 1
}

/**
 * The two reference points for the nearest-centre rule below.
 */
private val MOSCOW_CENTER = GeoPoint(55.7558, 37.6173)
private val UDORSKY_CENTER = GeoPoint(63.4303, 48.7088)

/** Switches the screen's and the session's district to the one whose centre is nearer the point. */
internal fun setDistrictIfNeeded(session: SessionViewModel, districtCode: MutableState<String>, lat: Double, lon: Double) {
    val point = GeoPoint(lat, lon)
    // The comparison is strict, so a point exactly halfway between the two centres goes to
    // "udorsky".
    val code = if (point.distanceToAsDouble(MOSCOW_CENTER) < point.distanceToAsDouble(UDORSKY_CENTER)) "moscow" else "udorsky"
    // When the district is unchanged, the session is left untouched.
    if (code == districtCode.value) return
    districtCode.value = code
    session.setDistrict(code)
}

/**
 * Closes the search and opens the map picker for the side. A side that already has a point starts
 * the picker on it, ready, with its label; otherwise the picker starts where the map is.
 */
internal fun startPicking(
    routeAddresses: MutableState<List<RouteAddress>>,
    stopEditIndex: MutableIntState,
    originLat: MutableState<Double?>,
    destLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    destLon: MutableState<Double?>,
    originLabel: MutableState<String>,
    destLabel: MutableState<String>,
    picking: MutableState<String?>,
    searchSide: MutableState<String?>,
    pickerLabel: MutableState<String>,
    pickerReady: MutableState<Boolean>,
    seedPoint: MutableState<GeoPoint?>,
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
    side: String,
) {
    // Any side other than "origin" and "stop" is treated as the destination. A side counts as
    // having a point only when both coordinates are set. For a stop, an index of -1 or past the
    // list yields null.
    val current = when (side) {
        "origin" -> originLat.value?.let { lat -> originLon.value?.let { lon -> RouteAddress(originLabel.value, lat, lon) } }
        "stop" -> routeAddresses.value.getOrNull(stopEditIndex.intValue)
        else -> destLat.value?.let { lat -> destLon.value?.let { lon -> RouteAddress(destLabel.value, lat, lon) } }
    }
    // Clearing searchSide before setting picking hands the screen from the search layer straight
    // to the picker.
    searchSide.value = null
    picking.value = side
    seedPoint.value = current?.let { GeoPoint(it.lat, it.lon) }
    pickerLabel.value = current?.label.orEmpty()
    pickerReady.value = current != null
    // Only a seeded picker flies in, at zoom 18. An empty one leaves the camera where it was.
    seedPoint.value?.let { focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, it, 18.0) }
}

/** After the picker is left: fit the route when both ends are known, else show the known end. */
internal fun restoreCameraAfterPicker(
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    routeFitIncludeUser: MutableState<Boolean>,
    routeFitEpoch: MutableIntState,
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
) {
    // Copied into locals so the null checks below can smart-cast.
    val oLat = originLat.value
    val oLon = originLon.value
    val dLat = destLat.value
    val dLon = destLon.value
    when {
        // With both ends known, the route line is fitted without the user's fix.
        oLat != null && oLon != null && dLat != null && dLon != null -> {
            routeFitIncludeUser.value = false
            routeFitEpoch.intValue += 1
        }
        // If the origin is complete but the destination is not, the origin is shown at zoom 16.
        // The destination is used only when the origin is incomplete, and with neither end known
        // the camera stays put.
        oLat != null && oLon != null -> focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, GeoPoint(oLat, oLon), 16.0)
        dLat != null && dLon != null -> focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, GeoPoint(dLat, dLon), 16.0)
    }
}

/**
 * Applies a location fix in the screen's scope: it becomes the origin when updateOrigin is set
 * (applyMyLocationOrigin), moves the open picker (applyMyLocationPicker), or else only centres the
 * map on it. The fix is kept in userFix either way. bothAddresses is taken as the callers pass it;
 * none of the three cases depends on it.
 */
internal fun applyMyLocation(
    scope: CoroutineScope,
    bothAddresses: Boolean,
    userFix: MutableState<Location?>,
    picking: MutableState<String?>,
    seedPoint: MutableState<GeoPoint?>,
    pickerLocateHoldUntil: MutableState<Long>,
    mapCenter: MutableState<GeoPoint>,
    focusPoint: MutableState<GeoPoint?>,
    focusZoom: MutableState<Double>,
    focusEpoch: MutableIntState,
    pickerReady: MutableState<Boolean>,
    session: SessionViewModel,
    districtCode: MutableState<String>,
    pickerLabel: MutableState<String>,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    originLabel: MutableState<String>,
    fix: Location,
    zoom: Double,
    updateOrigin: Boolean,
) {
    // Stored before the launch, so the fix is already in userFix before the coroutine runs.
    userFix.value = fix
    // applyMyLocation returns at once, and the chosen case runs in the launched coroutine.
    scope.launch {
        when {
            // In this order, updateOrigin takes precedence over an open picker, and the picker
            // over plain centring.
            updateOrigin -> applyMyLocationOrigin(
                fix, zoom, session, districtCode, originLat, originLon, originLabel, mapCenter, focusPoint, focusZoom, focusEpoch,
            )
            picking.value != null -> applyMyLocationPicker(
                fix, zoom, pickerReady, session, districtCode, picking, seedPoint, pickerLocateHoldUntil, mapCenter,
                focusPoint, focusZoom, focusEpoch, pickerLabel,
            )
            else -> focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, GeoPoint(fix.latitude, fix.longitude), zoom)
        }
    }
}
