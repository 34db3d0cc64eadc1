/*
 * Shows a demo live map in one of two variants chosen by `mode`. The driver variant moves a car
 * marker along a fixed route on a rotated, zoomed map, while the passenger variant fits the whole
 * route to the view with the car at a fixed spot. The screen composable builds the route once and
 * stacks the top bar and bottom sheet over `DemoLiveMap`. `DemoLiveMap` creates the osmdroid
 * `MapView` in an `AndroidView` factory and shares the view, the motion object and the tick
 * `Runnable` through a three-slot array. An `AtomicBoolean` lets disposal stop
 * `startSmoothDriverNav`, whose tick reposts itself every 50 ms until that flag is cleared.
 */
package ru.callerex.app.ui.map

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Polyline
import ru.callerex.app.ui.driver.DriverEtaStrip
import ru.callerex.app.ui.driver.driverEtaFromLive
import ru.callerex.app.ui.theme.MarkBurgerButton
import ru.callerex.app.ui.theme.MarkEtaChip
import ru.callerex.app.ui.theme.MarkLogo
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.MarkPulseDot
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/** Демо-экран на Compose: OSM + анимированное 📍, пульс, ETA, нижняя шторка. */
@Composable
fun MarkLiveMapDemoScreen(mode: String, onMenuClick: () -> Unit = {}) {
    // Remembered so the same list instance survives recomposition, which keeps the derived `dense`
    // list and the factory keys stable.
    val route = remember { demoRoute() }
    // The first and last route points become pickup and destination; `demoRoute` always returns
    // twelve points, so `first()` and `last()` cannot throw.
    val pickup = route.first()
    val dest = route.last()
    // Any mode other than "driver", compared ignoring case (so "DRIVER" also matches), gives the
    // passenger layout.
    val isDriver = mode.equals("driver", ignoreCase = true)
    // Computed once from fixed arguments, so the driver strip never changes while the screen is
    // shown.
    val etaDrive = remember { driverEtaFromLive(2400, 9) }

    // Children of the `Box` draw in order, so the top bar and bottom sheet below are layered over
    // the full-size map.
    Box(Modifier.fillMaxSize().background(MarkNavLand)) {
        DemoLiveMap(
            points = route,
            pickup = pickup,
            destination = dest,
            driverStyle = isDriver,
            animateDriver = isDriver,
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp)
                .padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MarkBurgerButton(onClick = onMenuClick)
            // The weighted spacer takes all free width, pushing the driver-only navigation icon to
            // the right edge.
            Spacer(Modifier.weight(1f))
            if (isDriver) {
                Surface(
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.97f),
                    shadowElevation = 8.dp,
                ) {
                    // The icon is decorative here; nothing handles a click on it.
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Filled.Navigation,
                        contentDescription = "Навигация",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(10.dp),
                    )
                }
            }
        }
        // In driver mode, the ETA strip sits directly above the sheet in the same bottom-aligned
        // column.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            if (isDriver) {
                DriverEtaStrip(
                    etaDrive,
                    Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
                )
            }
            // Only the top corners are rounded, so the sheet appears to rise from the bottom edge.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = Color.White.copy(alpha = 0.98f),
                shadowElevation = 16.dp,
            ) {
                // Navigation-bar padding is applied inside the sheet, so the white surface reaches
                // under the system bar while the content stays above it.
                Column(
                    Modifier
                        .navigationBarsPadding()
                        .padding(horizontal = 18.dp)
                        .padding(top = 18.dp, bottom = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (isDriver) {
                        Text(
                            "1 450 ₽ · перевод",
                            Modifier.fillMaxWidth(),
                            color = markInk,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = markManrope,
                        )
                        Text(
                            "Усогорск → Кослан",
                            Modifier.fillMaxWidth(),
                            color = markInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = markManrope,
                        )
                        MarkPrimaryButton(
                            "Завершить поездку",
                            danger = true,
                            onClick = {},
                        )
                    } else {
                        MarkLogo(width = 104.dp)
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            MarkPulseDot()
                            Text(
                                "В пути ещё 9 мин",
                                Modifier.weight(1f),
                                color = markInk,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = markManrope,
                            )
                            // The chip value and the "9 мин" text above are separate literals and
                            // must be changed together.
                            MarkEtaChip(minutes = 9)
                        }
                        Text(
                            "До конца маршрута по дороге.",
                            Modifier.fillMaxWidth(),
                            color = markRoad,
                            fontSize = 13.sp,
                            fontFamily = markManrope,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "А123АА 11 · Toyota Camry · Иван",
                            Modifier.fillMaxWidth(),
                            color = markInk,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = markManrope,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DemoLiveMap(
    points: List<GeoPoint>,
    pickup: GeoPoint,
    destination: GeoPoint,
    driverStyle: Boolean = false,
    animateDriver: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // [0] — MapView, [1] — MarkCarMotion, [2] — тик ведения по маршруту
    val driverMotionHolder = remember { arrayOfNulls<Any>(3) }
    // Every later index, including the start point and the nav tick position, refers to this
    // densified list, not to the raw route points.
    val dense = remember { densifyRoute(points, 16.0) }
    // Старт не с точки посадки — через пятую часть маршрута
    val tripStart =
        remember {
            // Uses integer division: for a dense list of 100 points, the start is index 20.
            // `getOrElse` falls back to the first point if that index were out of range.
            dense.getOrElse(dense.size / 5) { dense.first() }
        }
    // Shared between the dispose step and the nav tick, and true only while this composable is in
    // composition.
    val navRunning = remember { AtomicBoolean(true) }
    // Runs once per entry into composition. On dispose, it clears the flag so a tick already
    // running returns without reposting, and it removes any pending tick from the `MapView`.
    DisposableEffect(Unit) {
        navRunning.set(true)
        onDispose {
            navRunning.set(false)
            (driverMotionHolder[2] as? Runnable)?.let { tick ->
                (driverMotionHolder[0] as? MapView)?.removeCallbacks(tick)
            }
        }
    }
    // The map is hosted inside `MarkNav3dFrame`, and the `AndroidView` uses the modifier that the
    // frame passes in.
    MarkNav3dFrame(animateDriver, modifier) { navModifier ->
        val factory = remember(animateDriver, tripStart, driverMotionHolder, driverStyle, dense, pickup, destination, navRunning) {
            {
                    context: Context ->
                configureMarkMapCache(context)
                // The factory fills holder slots 0 and 1 here, which lets the dispose step and the
                // nav tick reach the view and the motion object.
                MapView(context).apply {
                    setTileSource(markNavTileSource())
                    setMultiTouchControls(false)
                    setTilesScaledToDpi(true)
                    setBackgroundColor(MarkNavLand.toArgb())
                    minZoomLevel = 4.0
                    maxZoomLevel = 20.0
                    // Passenger mode's zoom of 14 is only a starting value, because the deferred
                    // block later refits the map to the route bounds.
                    controller.setZoom(if (animateDriver) 17.0 else 14.0)
                    controller.setCenter(tripStart)
                    overlays.add(CopyrightOverlay(context))
                    driverMotionHolder[0] = this
                    val motion =
                        MarkCarMotion(this, driverStyle = driverStyle, screenFixedCursor = animateDriver)
                    driverMotionHolder[1] = motion
                    // `View.post` defers this work until the view is attached, so the bounding-box
                    // fit and the first tick run on a view that has a size.
                    post {
                        onResume()
                        // Pickup coordinates are passed only in passenger mode; in driver mode
                        // they are null.
                        paintMarkTrip(
                            dense,
                            pickupLat = if (animateDriver) null else pickup.latitude,
                            pickupLon = if (animateDriver) null else pickup.longitude,
                            destLat = destination.latitude,
                            destLon = destination.longitude,
                            navScale = animateDriver,
                        )
                        motion.elevate()
                        if (animateDriver) {
                            // This must run after `paintMarkTrip`, because the nav loop captures
                            // the `Polyline` overlays that exist when it starts.
                            startSmoothDriverNav(this, motion, dense, driverMotionHolder, navRunning)
                        } else {
                            motion.snap(tripStart.latitude, tripStart.longitude, 0f)
                            // Fits the whole densified route with 140 pixels of padding,
                            // overriding the earlier zoom and center.
                            zoomToBoundingBox(BoundingBox.fromGeoPoints(ArrayList(dense)), false, 140)
                            invalidate()
                        }
                    }
                }
            }
        }
        AndroidView(
            modifier = navModifier,
            factory = factory,
            update = {},
        )
    }
}

/** Плавное ведение по маршруту: 50 мс на шаг, пройденная часть линии маршрута скрывается. */
private fun startSmoothDriverNav(
    map: MapView,
    motion: MarkCarMotion,
    source: List<GeoPoint>,
    driverMotionHolder: Array<Any?>,
    navRunning: AtomicBoolean,
) {
    // At least two points are needed to form the first segment.
    if (source.size < 2) return
    // Starts about one sixth into the route; for example, with 60 points, 60/6 = 10, which is
    // below the cap of 57.
    var i = (source.size / 6).coerceAtMost(source.lastIndex - 2)
    var zoomed = false
    // This value is used only as the radius for the tile warmer.
    val stepMeters = 5000.0
    val warmer = MarkAheadTileWarmer(map, aheadMeters = stepMeters)
    // Captured once, so only polylines present when navigation starts get trimmed on each tick.
    val routeOverlays = map.overlays.filterIsInstance<Polyline>()
    warmer.ensureAheadFromIndex(source, i)
    val tick =
        object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop after disposal.
                if (!navRunning.get()) return
                // Wraps around to loop forever; for example, with 60 points, reaching index 58
                // resets `i` to 60/8 = 7.
                if (i >= source.lastIndex - 1) i = source.size / 8
                val from = source[i]
                val to = source[(i + 1).coerceAtMost(source.lastIndex)]
                val bearing = MarkLiveMapArt.bearing(from, to)
                // The overlay is given only the points from the current one to the end, so the
                // part already driven disappears from the line.
                val ahead = ArrayList<GeoPoint>(source.size - i)
                ahead.add(from)
                for (j in i + 1..source.lastIndex) ahead.add(source[j])
                routeOverlays.forEach { it.setPoints(ahead) }
                // Rotating the map by the negative bearing puts the direction of travel at the top
                // of the screen.
                map.setMapOrientation(-bearing)
                // The marker is placed without animation because the next tick follows only 50 ms
                // later.
                motion.snap(from.latitude, from.longitude, 0f, invalidate = false)
                // The zoom is forced to 17 only on the first tick.
                if (!zoomed) {
                    map.controller.setZoom(17.0)
                    zoomed = true
                }
                // The camera centers on a point ahead along the bearing, which shifts the car down
                // from the screen center toward the rear.
                val center = MarkLiveMapArt.pointAhead(from.latitude, from.longitude, bearing, 28.0)
                map.controller.setCenter(center)
                warmer.ensureAheadFromIndex(source, i)
                map.invalidate()
                // Advances one dense point per tick, which is about 20 points per second at the 50
                // ms delay.
                i++
                map.postDelayed(this, 50L)
            }
        }
    // Stored in slot 2 so the dispose step can remove it from the `MapView`'s callbacks.
    driverMotionHolder[2] = tick
    map.post(tick)
}

/**
 * A fixed twelve-point route: the first point is used as the pickup and the last as the
 * destination.
 */
private fun demoRoute(): List<GeoPoint> = listOf(
    GeoPoint(63.4290, 48.7086), // Усогорск
    GeoPoint(63.4325, 48.7155),
    GeoPoint(63.4378, 48.7240),
    GeoPoint(63.4440, 48.7355),
    GeoPoint(63.4512, 48.7480),
    GeoPoint(63.4588, 48.7620),
    GeoPoint(63.4665, 48.7785),
    GeoPoint(63.4740, 48.7960),
    GeoPoint(63.4820, 48.8150),
    GeoPoint(63.4905, 48.8360),
    GeoPoint(63.4980, 48.8580),
    GeoPoint(63.5055, 48.8820), // Кослан
)
