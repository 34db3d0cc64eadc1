/*
 * Passenger-side Compose screens built on org.json responses and an osmdroid map. OrderMapScreen
 * keeps pickup and destination coordinates in remembered state, fills the pickup from the device's
 * last known fix, and whenever all four coordinates are set it waits briefly, calls fetchSimpleQuote on the IO
 * dispatcher and turns the returned "route" array into map points. PassengerMap draws the route
 * and markers in a MapView created once, and reports zoom and viewport back so organization pins
 * can be fetched for the visible area. LiveTripScreen polls fetchLiveOrder every three seconds and
 * derives its buttons, its status text and the RatingCard from the latest JSON.
 */
package ru.callerex.app.ui.passenger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MARK_ORGANIZATION_MIN_ZOOM
import ru.callerex.app.ui.map.MarkOrganizationPin
import ru.callerex.app.ui.map.configureMarkMapCache
import ru.callerex.app.ui.map.markNavTileSource
import ru.callerex.app.ui.map.rememberMarkOrganizations
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.MarkMapWash
import ru.callerex.app.ui.theme.MarkMist
import ru.callerex.app.ui.theme.markRoad

@Composable
fun OrderMapScreen(
    session: SessionViewModel,
    onDone: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // Pickup and destination are stored as four separate nullable values; the route effect below
    // is keyed on all four and treats any null as meaning there is no route yet.
    val originLat = remember { mutableStateOf<Double?>(null) }
    val originLon = remember { mutableStateOf<Double?>(null) }
    val destLat = remember { mutableStateOf<Double?>(null) }
    val destLon = remember { mutableStateOf<Double?>(null) }
    // The labels start as placeholder text, and the same state objects are passed both to fetchSimpleQuote and
    // to OrderMapScreenContent.
    val originLabel = remember { mutableStateOf("Откуда") }
    val destLabel = remember { mutableStateOf("Куда") }
    // Holds the last successful quote; it is reset to null whenever a coordinate is missing or a
    // request fails.
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    val routePoints = remember { mutableStateOf<List<GeoPoint>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val locating = remember { mutableStateOf(false) }
    // Counts locate taps; the map moves to the pickup once for each.
    val centerEpoch = remember { mutableIntStateOf(0) }
    val expanded = remember { mutableStateOf(true) }
    // Both values are written only by PassengerMap's onViewport callback and feed
    // rememberMarkOrganizations; the viewport stays null until the map first posts its bounds, and
    // 15.5 matches the map's starting zoom.
    val mapZoom = remember { mutableStateOf(15.5) }
    val mapViewport = remember { mutableStateOf<BoundingBox?>(null) }
    val scope = rememberCoroutineScope()
    // Runs after the permission dialog closes; only a grant fills the pickup, so a denial leaves
    // it null and the map falls back to its fixed starting centre.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) readLocation(context)?.let { originLat.value = it.latitude; originLon.value = it.longitude }
    }

    // Runs once when the screen enters composition: it sets the pickup, or asks for permission,
    // and then looks up an existing order.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            readLocation(context)?.let { originLat.value = it.latitude; originLon.value = it.longitude }
        } else {
            permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Any exception from fetchActiveOrder is swallowed, which leaves session.passengerOrderId unchanged.
        runCatching {
            withContext(Dispatchers.IO) { fetchActiveOrder(session) }
        }.onSuccess { active ->
            val id = active.optString("id").ifBlank { active.optJSONObject("order")?.optString("id").orEmpty() }
            if (id.isNotBlank()) session.passengerOrderId = id
        }
    }

    // Any coordinate change cancels the running block, including a pending delay or request, so
    // only the newest pair of points can write a quote.
    LaunchedEffect(originLat.value, originLon.value, destLat.value, destLon.value) {
        val lat = originLat.value
        val lon = originLon.value
        val dlat = destLat.value
        val dlon = destLon.value
        if (lat == null || lon == null || dlat == null || dlon == null) {
            quote.value = null
            routePoints.value = emptyList()
            return@LaunchedEffect
        }
        // A straight two-point line is drawn at once, so the map shows something while the real
        // route is loading.
        routePoints.value = listOf(GeoPoint(lat, lon), GeoPoint(dlat, dlon))
        // Acts as a 220 ms debounce: coordinates that change again within this window cancel the
        // block before any network call is made.
        delay(220)
        runCatching {
            withContext(Dispatchers.IO) {
                fetchSimpleQuote(session, lat, lon, dlat, dlon, originLabel, destLabel)
            }
        }.onSuccess {
            quote.value = it
            val route = parseRoute(it.optJSONArray("route"))
            // parseRoute returns a list with fewer than two points for a missing or unusable
            // array, and in that case the straight line is kept instead.
            routePoints.value = if (route.size < 2) listOf(GeoPoint(lat, lon), GeoPoint(dlat, dlon)) else route
            error.value = null
        }.onFailure {
            quote.value = null
            routePoints.value = listOf(GeoPoint(lat, lon), GeoPoint(dlat, dlon))
            error.value = it.message
        }
    }

    // Resets the locating flag and then overwrites the pickup with the last cached fix and moves
    // the map there; if there is no fix, or no permission, the pickup and map stay as they were. A
    // new pickup re-triggers the route effect above.
    fun centerOnMe() {
        locating.value = false
        readLocation(context)?.let {
            originLat.value = it.latitude
            originLon.value = it.longitude
            centerEpoch.intValue += 1
        }
    }

    // Recomputed whenever PassengerMap reports a new zoom or viewport.
    val marks = rememberMarkOrganizations(session.api, mapZoom.value, mapViewport.value, true)

    // The map fills the screen, the back and locate buttons float over it, and the order sheet is
    // pinned to the bottom edge.
    Box(Modifier.fillMaxSize().background(markAccent)) {
        PassengerMap(
            pins = marks,
            originLat = originLat.value,
            originLon = originLon.value,
            destLat = destLat.value,
            destLon = destLon.value,
            routePoints = routePoints.value,
            centerEpoch = centerEpoch.intValue,
            onViewport = { zoom, box ->
                mapZoom.value = zoom
                mapViewport.value = box
            },
            modifier = Modifier.fillMaxSize()
        )
        Surface(
            onClick = onBack,
            modifier = Modifier.statusBarsPadding().padding(start = 14.dp, top = 10.dp).size(50.dp),
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.97f),
            shadowElevation = 8.dp
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.ArrowBack, "Назад", tint = markInk) }
        }
        // Placed 365 dp above the bottom edge, in the corner above the bottom-aligned order sheet.
        Surface(
            onClick = { centerOnMe() },
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 16.dp, bottom = 365.dp).size(50.dp),
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.97f),
            shadowElevation = 7.dp
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.MyLocation, "Моё местоположение", tint = markInk) }
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = Color.White.copy(alpha = 0.985f),
            shadowElevation = 14.dp
        ) {
            // OrderMapScreenContent receives the MutableState objects themselves, so anything it writes to
            // the labels, coordinates, error or quote flows back into the effects and the map
            // above.
            OrderMapScreenContent(session, onDone, scope, originLabel, destLabel, originLat, originLon, destLat, destLon, locating, expanded, error, quote)
        }
    }
}
/**
 * Shows a single order by polling its state and offers calling the driver, cancelling, rating and
 * leaving the finished order.
 */
@Composable
fun LiveTripScreen(session: SessionViewModel, orderId: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val trip = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedRating = remember { mutableStateOf(5) }
    val submittedRating = remember { mutableStateOf<Int?>(null) }
    val ratingBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on orderId, so a new id restarts polling, and the loop ends when the screen leaves
    // composition. A failed request keeps the last trip, shows the error and still polls again
    // 3000 ms later.
    LaunchedEffect(orderId) {
        while (isActive) {
            runCatching { withContext(Dispatchers.IO) { fetchLiveOrder(session, orderId) } }
                .onSuccess { trip.value = it; error.value = null }
                .onFailure { error.value = it.message }
            delay(3000)
        }
    }

    // phase is "" until the first response arrives, so before that cancellable, done and cancelled
    // are all false.
    val phase = trip.value?.optString("status") ?: ""
    // A rating stored on the server takes precedence over the locally submitted one. A missing
    // score makes optInt return 0, which fails the 1..5 check and is ignored.
    val alreadyRated = trip.value?.optJSONObject("rating")?.optInt("score")?.takeIf { it in 1..5 }
    val displayedScore = alreadyRated ?: submittedRating.value
    // Completion and cancellation are recognised from either the uppercase "status" or the
    // lowercase "phase" field.
    val done = phase == "COMPLETED" || trip.value?.optString("phase") == "done"
    val cancelled = phase == "CANCELLED" || trip.value?.optString("phase") == "cancelled"
    // The cancel button appears only for these statuses; any other or unknown status hides it.
    val cancellable = phase in listOf("REQUESTED", "SEARCHING", "OFFERED", "ASSIGNED", "DRIVER_ARRIVING", "DRIVER_ARRIVED", "NO_DRIVER")

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(markAccent, MarkMist, MarkMist)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Rounded.ArrowBack, "Назад", tint = markInk)
            }
            Spacer(Modifier.weight(1f))
            Text("MARK", fontSize = 20.sp, fontWeight = FontWeight.Black, color = markInk)
        }

        Column(
            Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.97f), RoundedCornerShape(28.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Once a trip is loaded, optString returns "" for a missing key rather than null, so
            // these fallback texts show only before the first successful poll.
            Text(trip.value?.optString("title") ?: "Поиск машины", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = markInk)
            Text(trip.value?.optString("text") ?: "Ищем водителя…", color = markRoad, fontWeight = FontWeight.Medium)
            trip.value?.let { value ->
                if (value.has("minutes") && !value.isNull("minutes")) {
                    Text("≈ ${value.optInt("minutes")} мин", fontSize = 20.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            trip.value?.optJSONObject("driver")?.let { driver ->
                Text(driver.optString("name", "Водитель"), fontSize = 18.sp)
                // Blank parts are dropped before joining. For example car "Kia" with a blank plate
                // gives "Kia", and both blank gives an empty line.
                Text(listOfNotNull(driver.optString("car").takeIf { it.isNotBlank() }, driver.optString("plate").takeIf { it.isNotBlank() }).joinToString(" · "), color = markRoad)
                val phone = driver.optString("phone")
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is involved.
                if (phone.isNotBlank()) Button(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }, colors = ButtonDefaults.buttonColors(containerColor = markAccent, contentColor = markInk)) { Text("Позвонить") }
            }
            Spacer(Modifier.height(4.dp))
            Text(trip.value?.optString("fare") ?: "", fontSize = 20.sp)
            trip.value?.optString("payment")?.takeIf { it.isNotBlank() }?.let {
                Text("Оплата: $it", color = markRoad, fontSize = 14.sp)
            }
            // Errors from polling, cancelling and rating share this box; the next successful poll
            // clears it.
            error.value?.let { Text(it, color = Color(0xFF8A241C), modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF1F0), RoundedCornerShape(14.dp)).padding(12.dp)) }
            if (cancellable) {
                // cancelOrder gets the error state, so a failure can be shown in the same box.
                OutlinedButton(onClick = { scope.launch { cancelLiveOrder(session, orderId, error) } }, modifier = Modifier.fillMaxWidth()) { Text("Отменить заказ") }
            }
        }

        // The rating card is shown only after the trip is done; displayedScore switches it into
        // its read-only state.
        if (done) {
            RatingCard(
                selected = selectedRating.value,
                submitted = displayedScore,
                busy = ratingBusy.value,
                onSelect = { selectedRating.value = it },
                onSubmit = {
                    scope.launch {
                        // submitRating receives the busy flag, the selected and submitted scores,
                        // the trip and the error state, which lets it disable the button and
                        // record the result.
                        submitRating(ratingBusy, session, orderId, selectedRating, submittedRating, trip, error)
                    }
                }
            )
        }

        if (done || cancelled) {
            Button(
                onClick = { session.passengerOrderId = null },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = markAccent, contentColor = markInk),
                shape = RoundedCornerShape(18.dp),
                contentPadding = PaddingValues(vertical = 15.dp)
            ) { Text("К заказу", fontWeight = FontWeight.ExtraBold) }
        }
    }
}
/**
 * The factory builds the MapView once; update runs again on every recomposition and rebuilds the
 * markers and route from the current parameters.
 */
@Composable
private fun PassengerMap(
    pins: List<MarkOrganizationPin>,
    originLat: Double?,
    originLon: Double?,
    destLat: Double?,
    destLon: Double?,
    routePoints: List<GeoPoint>,
    centerEpoch: Int,
    onViewport: (Double, BoundingBox) -> Unit,
    modifier: Modifier = Modifier
) {
    // The route already fitted and the locate tap already applied.
    val applied = remember { arrayOf<Any?>(null, 0) }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            configureMarkMapCache(context)
            MapView(context).apply {
                setTileSource(markNavTileSource())
                setMultiTouchControls(true)
                setBackgroundColor(MarkMapWash.toArgb())
                setTilesScaledToDpi(true)
                minZoomLevel = 4.0
                maxZoomLevel = 20.0
                controller.setZoom(15.5)
                // Only the pickup known at first composition is used for centring, because the
                // factory runs once; otherwise the map centres on fixed fallback coordinates.
                controller.setCenter(GeoPoint(originLat ?: 63.4303, originLon ?: 48.7088))
                overlays.add(CopyrightOverlay(context))
                // Both panning and zooming report the current zoom level and bounding box to the
                // caller.
                addMapListener(object : MapListener {
                    override fun onScroll(event: ScrollEvent?): Boolean {
                        onViewport(zoomLevelDouble, boundingBox)
                        return false
                    }
                    override fun onZoom(event: ZoomEvent?): Boolean {
                        onViewport(zoomLevelDouble, boundingBox)
                        return false
                    }
                })
                // Deferred through the view's message queue so that it runs after the view is
                // attached; the first viewport report lets pins load before the user touches the
                // map.
                post {
                    onResume()
                    onViewport(zoomLevelDouble, boundingBox)
                }
            }
        },
        update = { map ->
            map.overlays.removeAll { it is Marker || it is Polyline }
            if (routePoints.size >= 2) {
                map.overlays.add(Polyline().apply {
                    setPoints(routePoints.toMutableList())
                    outlinePaint.color = android.graphics.Color.parseColor("#DFFC4D")
                    outlinePaint.strokeWidth = 14f
                })
                // The map is fitted to the route with a 48-pixel border, and only once the view
                // has a non-zero size. A route is fitted once, so panning and zooming stay.
                val bounds = BoundingBox.fromGeoPoints(routePoints)
                map.post {
                    if (map.width > 0 && map.height > 0 && applied[0] != routePoints) {
                        applied[0] = routePoints
                        map.zoomToBoundingBox(bounds, true, 48)
                    }
                }
            }
            if (applied[1] != centerEpoch) {
                applied[1] = centerEpoch
                if (originLat != null && originLon != null) map.controller.animateTo(GeoPoint(originLat, originLon))
            }
            // Organization pins are shown only when zoomed in close enough
            if (map.zoomLevelDouble >= MARK_ORGANIZATION_MIN_ZOOM) {
                // Inside this branch the zoom is always at least 17, so organizationMarker always
                // draws the larger icon with the letter.
                pins.forEach { pin ->
                    map.overlays.add(Marker(map).apply {
                        position = GeoPoint(pin.latitude, pin.longitude)
                        title = pin.label
                        snippet = pin.note
                        setIcon(organizationMarker(map.context, map.zoomLevelDouble))
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    })
                }
            }

            listOfNotNull(
                originLat?.let { lat -> originLon?.let { lon -> Triple(lat, lon, "Откуда") } },
                destLat?.let { lat -> destLon?.let { lon -> Triple(lat, lon, "Куда") } }
            ).forEach { (lat, lon, title) ->
                map.overlays.add(Marker(map).apply {
                    // A pickup or destination marker is added only when both of its coordinates
                    // are non-null, and these markers are added after the pins.
                    position = GeoPoint(lat, lon)
                    this.title = title
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                })
            }
            map.invalidate()
        }
    )
}

/**
 * Draws a round pin: a dark disc of radius 0.47 of the size with a light disc of 0.34 of the size
 * inside it.
 */
private fun organizationMarker(context: android.content.Context, zoom: Double): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    val base = if (zoom >= 17.0) 24 else 14
    // The size is never below 22 px. For example zoom 17 at density 2.0 gives 24 × 2 = 48 px,
    // while zoom 15 at density 1.0 gives 14, which is raised to 22.
    val size = (base * density).toInt().coerceAtLeast(22)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = size / 2f
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.parseColor("#1E2329"); style = Paint.Style.FILL }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.parseColor("#DFFC4D"); style = Paint.Style.FILL }
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#1E2329")
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = size * 0.4f
    }
    canvas.drawCircle(center, center, size * 0.47f, ring)
    canvas.drawCircle(center, center, size * 0.34f, fill)
    // ascent() is negative, so subtracting (ascent + descent) / 2 lowers the baseline until the
    // glyph is centred vertically on the disc.
    if (zoom >= 17.0) canvas.drawText("M", center, center - (ink.ascent() + ink.descent()) / 2f, ink)
    return BitmapDrawable(context.resources, bitmap)
}
@Composable
private fun RatingCard(
    selected: Int,
    submitted: Int?,
    busy: Boolean,
    onSelect: (Int) -> Unit,
    onSubmit: () -> Unit
) {
    // After submission the stars show the submitted value and ignore the local selection.
    val score = submitted ?: selected
    Column(
        Modifier.fillMaxWidth().background(MarkMist, RoundedCornerShape(26.dp)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("✓", color = markInk, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(if (submitted == null) "Как прошла поездка?" else "Спасибо за оценку", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = markInk)
        if (submitted == null) Text("Оцените водителя — это займёт секунду", color = markRoad, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Stars with values 1 to 5 are filled when starValue is at most score; for example a
            // score of 3 fills the first three.
            repeat(5) { index ->
                val starValue = index + 1
                TextButton(
                    onClick = { if (submitted == null) onSelect(starValue) },
                    modifier = Modifier.size(48.dp),
                    enabled = submitted == null,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (starValue <= score) markInk else Color.White.copy(alpha = 0.85f),
                        contentColor = if (starValue <= score) markAccent else Color(0xFF9AA49F),
                        disabledContainerColor = if (starValue <= score) markInk else Color.White.copy(alpha = 0.85f),
                        disabledContentColor = if (starValue <= score) markAccent else Color(0xFF9AA49F)
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(Icons.Rounded.Star, null, modifier = Modifier.size(40.dp))
                }
            }
        }
        Text(ratingLabel(score), color = markInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (submitted == null) {
            Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth(), enabled = !busy, shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.buttonColors(containerColor = markAccent, contentColor = markInk), contentPadding = PaddingValues(vertical = 15.dp)) {
                Text(if (busy) "Отправляем…" else "Отправить оценку", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Any value other than 1 to 4, including 0 or 6, falls through to the top label.
 */
private fun ratingLabel(value: Int): String = when (value) { 1 -> "Очень плохо"; 2 -> "Так себе"; 3 -> "Нормально"; 4 -> "Хорошо"; else -> "Отличная поездка" }

/**
 * Reads only cached fixes and never requests a new one; GPS is tried before network. Returns null
 * when permission is missing, when there is no LocationManager or when neither provider has a
 * cached fix.
 */
@SuppressLint("MissingPermission")
private fun readLocation(context: android.content.Context): Location? {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
}

/**
 * Each element is expected to be a [latitude, longitude] array, with the first number used as the
 * latitude.
 */
private fun parseRoute(array: JSONArray?): List<GeoPoint> {
    if (array == null || array.length() < 2) return emptyList()
    val result = ArrayList<GeoPoint>(array.length())
    for (index in 0 until array.length()) {
        // Entries that are not arrays, or that have fewer than two values, are skipped, so the
        // result can end up shorter than two points even when the input had two or more; the
        // caller handles that case.
        val point = array.optJSONArray(index) ?: continue
        if (point.length() >= 2) result.add(GeoPoint(point.optDouble(0), point.optDouble(1)))
    }
    return result
}
