/*
 * Shows a live taxi trip on an osmdroid map inside Compose, and turns JSON coordinate pairs into
 * map points. LiveTripMap builds the map once and keeps a car-motion helper in a remembered
 * one-slot array. On every update it clears old route lines and markers, repaints the trip, moves
 * the car, and then decides whether to move the camera. A remembered fit key records the last
 * camera decision, so the camera moves only when the inputs behind that key change. A "locate:"
 * key pins the camera on the user.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import ru.callerex.app.ui.map.MarkCarMotion
import ru.callerex.app.ui.map.markLiveMapView
import ru.callerex.app.ui.map.paintMarkTrip

@Composable
private fun LiveTripMap(
    pickupLatitude: Double?,
    pickupLongitude: Double?,
    routeLatitude: Double?,
    routeLongitude: Double?,
    tripLatitude: Double?,
    tripLongitude: Double?,
    tripBearing: Float?,
    carSkin: String?,
    liveRoutePoints: List<GeoPoint>,
    cameraRoutePoints: List<GeoPoint>,
    routeTrail: List<GeoPoint> = emptyList(),
    isSearching: Boolean = false,
    orderArrived: Boolean,
    wakeLockInsetBottom: Int = 0,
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
    val lastWakeLockInsetBottom = remember { mutableIntStateOf(0) }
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
            motion.skin = carSkin
            val carMarker = motion.marker
            view.overlays.removeAll { overlay ->
                overlay is Polyline || (overlay is Marker && overlay != carMarker)
            }
            paintMarkTrip(
                view,
                cameraRoutePoints,
                routeTrail,
                pickupLatitude,
                pickupLongitude,
                routeLatitude,
                routeLongitude,
                isSearching = isSearching,
                userLat = userLat,
                userLng = userLng,
                userBearing = userBearing,
            )
            if (tripLatitude != null && tripLongitude != null) {
                motion.retarget(tripLatitude, tripLongitude, tripBearing, route = liveRoutePoints)
                motion.elevate()
            }
            if (wakeLockInsetBottom > 0 && wakeLockInsetBottom != lastWakeLockInsetBottom.intValue &&
                userLat != null && userLng != null
            ) {
                // Runs only when a positive inset differs from the last one handled and the user
                // position is known. For example, an inset change from 0 to 120 animates to the
                // user at zoom 16 over 650 ms. A later update still at 120 falls through to the
                // else branch.
                lastWakeLockInsetBottom.intValue = wakeLockInsetBottom
                // A "locate:" key keeps later updates from moving the camera off the user.
                lastFitKey[0] = "locate:$wakeLockInsetBottom"
                view.controller.animateTo(GeoPoint(userLat, userLng), 16.0, 650L)
            } else {
                // A route counts only with at least two points. The car position is added last, so
                // points.last() is the car only when trip coordinates exist.
                val points = ArrayList<GeoPoint>()
                if (cameraRoutePoints.size >= 2) {
                    points += cameraRoutePoints
                }
                if (pickupLatitude != null && pickupLongitude != null) {
                    points += GeoPoint(pickupLatitude, pickupLongitude)
                }
                if (routeLatitude != null && routeLongitude != null) {
                    points += GeoPoint(routeLatitude, routeLongitude)
                }
                if (tripLatitude != null && tripLongitude != null) {
                    points += GeoPoint(tripLatitude, tripLongitude)
                }
                // The key uses sizes and latitudes only. A longitude-only change does not refit,
                // and car movement never changes the key.
                val nextFitKey = "${cameraRoutePoints.size}:${routeTrail.size}:$pickupLatitude:$routeLatitude:$orderArrived:$isSearching"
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
                    tripLatitude != null &&
                    tripLongitude != null
                ) {
                    lastFitKey[0] = nextFitKey
                    view.controller.setZoom(16.0)
                    view.controller.setCenter(GeoPoint(tripLatitude, tripLongitude))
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
