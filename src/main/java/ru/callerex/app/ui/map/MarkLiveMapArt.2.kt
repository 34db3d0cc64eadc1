/*
 * Builds and paints the osmdroid map used for live trips. configureMarkMapCache sets the global
 * tile cache and download limits, and markLiveMapView creates a view with the proxy tile source
 * and its pulse and GPS overlays. paintMarkTrip then layers route lines, the pulse, the GPS dot
 * and the markers in draw order, and clearMarkTripOverlays undoes its Marker and Polyline
 * additions. densifyRoute and corridorAhead derive point lists from a route polyline.
 */
package ru.callerex.app.ui.map

import android.content.Context
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

fun MapView.clearMarkTripOverlays() {
    val toRemove = overlays.filter { it is Marker || it is Polyline }
    overlays.removeAll(toRemove)
}

/**
 * Tiles cover zoom 0 to 19, are 256 px square and are fetched as PNG.
 */
fun markNavTileSource(): XYTileSource = XYTileSource(
    "MarkProxyTiles5",
    0,
    19,
    256,
    ".png",
    arrayOf("https://tiles.example/tiles/ios/"),
    "© OpenStreetMap contributors",
)

/** Общий дисковый кеш тайлов (≈800 МБ, порог очистки ≈700 МБ). */
fun configureMarkMapCache(context: Context) {
    val app = context.applicationContext
    val prefs = app.getSharedPreferences("osmdroid", Context.MODE_PRIVATE)
    Configuration.getInstance().apply {
        // Stored preferences are loaded first so the assignments below override them.
        load(app, prefs)
        userAgentValue = "CalleRex/1.0.17 (${app.packageName})"
        // The cache sits under the app cache directory, which the system may clear.
        osmdroidBasePath = File(app.cacheDir, "osmdroid").apply { mkdirs() }
        osmdroidTileCache = File(osmdroidBasePath, "tiles-proxy-v5").apply { mkdirs() }
        setTileFileSystemCacheMaxBytes(838860800L)
        setTileFileSystemCacheTrimBytes(734003200L)
        // Allows four parallel downloads and at most 80 queued tile requests.
        setTileDownloadThreads(4)
        setTileDownloadMaxQueueSize(80)
    }
}

fun markLiveMapView(
    context: Context,
    zoom: Double,
    center: GeoPoint,
): MapView {
    // Configuration is global, so it is set before the MapView is constructed; repeated calls
    // reapply the same values.
    configureMarkMapCache(context)
    return MapView(context).apply {
        setTileSource(markNavTileSource())
        setMultiTouchControls(true)
        setMinZoomLevel(3.0)
        setMaxZoomLevel(20.0)
        controller.setZoom(zoom)
        controller.setCenter(center)
        overlays.add(CopyrightOverlay(context))
        overlays.add(MarkSearchPulseOverlay(this))
        overlays.add(MarkGpsOverlay(this))
        // post defers onResume to the view's message queue instead of calling it during
        // construction.
        post { onResume() }
    }
}

fun MapView.paintMarkTrip(
    route: List<GeoPoint>,
    passedRoute: List<GeoPoint> = emptyList(),
    pickupLat: Double?,
    pickupLon: Double?,
    destLat: Double?,
    destLon: Double?,
    navScale: Boolean = false,
    searching: Boolean = false,
    gpsLat: Double? = null,
    gpsLon: Double? = null,
    gpsAccuracyMeters: Float? = null,
) {
    val density = context.resources.displayMetrics.density
    // Existing pulse and GPS overlays are reused so their state survives repaints; new ones are
    // made only if absent.
    val pulse = overlays.filterIsInstance<MarkSearchPulseOverlay>().firstOrNull()
        ?: MarkSearchPulseOverlay(this)
    val gps = overlays.filterIsInstance<MarkGpsOverlay>().firstOrNull()
        ?: MarkGpsOverlay(this)
    // They are removed and re-added after the route lines so they draw above them, since overlays
    // draw in list order; markers added last sit on top.
    overlays.remove(pulse)
    overlays.remove(gps)
    // A line needs two points, so shorter routes draw nothing. Old Marker and Polyline overlays
    // are not removed here; clearMarkTripOverlays does that.
    if (route.size >= 2) {
        overlays.add(MarkLiveMapArt.routeUnderlay(route, density, navScale))
        overlays.add(MarkLiveMapArt.routeLime(route, density, navScale))
    }
    if (passedRoute.size >= 2) {
        overlays.add(MarkLiveMapArt.routePassed(passedRoute, density))
    }
    overlays.add(pulse)
    overlays.add(gps)
    gps.setLocation(
        if (gpsLat != null && gpsLon != null) {
            GeoPoint(gpsLat, gpsLon)
        } else {
            null
        },
    )
    gps.setAccuracyMeters(gpsAccuracyMeters)
    pulse.setPickup(
        if (pickupLat != null && pickupLon != null) {
            GeoPoint(pickupLat, pickupLon)
        } else {
            null
        },
    )
    // The pulse runs only while searching with a known pickup.
    pulse.setActive(searching && pulse.getPickup() != null)
    if (pickupLat != null && pickupLon != null) {
        overlays.add(MarkLiveMapArt.pickupMarker(this, pickupLat, pickupLon))
    }
    if (destLat != null && destLon != null) {
        overlays.add(MarkLiveMapArt.destinationMarker(this, destLat, destLon))
    }
}

internal fun corridorAhead(
    route: List<GeoPoint>,
    car: GeoPoint,
    aheadMeters: Double,
): ArrayList<GeoPoint>? {
    // Starts at the route point nearest the car. An empty route gives index 0 and no loop passes,
    // so the result is null; any other route yields at least four points because sinceForecast
    // starts above 180.
    val startIdx = route.indices.minByOrNull { car.distanceToAsDouble(route[it]) } ?: 0
    val pts = ArrayList<GeoPoint>(64)
    var traveled = 0.0
    var sinceForecast = 999.0
    var i = startIdx
    // A point is processed only while the along-route distance from startIdx to it is at most
    // aheadMeters.
    while (i < route.size && traveled <= aheadMeters) {
        val p = route[i]
        // The heading points toward the next point; the last point uses its incoming segment, and
        // a one-point route uses 0.
        val hdg = when {
            i < route.lastIndex -> MarkLiveMapArt.bearing(p, route[i + 1])
            i > 0 -> MarkLiveMapArt.bearing(route[i - 1], p)
            else -> 0f
        }
        // After every 180 m of route, adds the point plus forecast points 1200 m ahead and 700 m
        // to each side of its heading.
        if (sinceForecast >= 180.0) {
            pts.add(p)
            pts.add(MarkLiveMapArt.pointAhead(p.latitude, p.longitude, hdg, 1200.0))
            pts.add(MarkLiveMapArt.pointAhead(p.latitude, p.longitude, hdg + 90f, 700.0))
            pts.add(MarkLiveMapArt.pointAhead(p.latitude, p.longitude, hdg - 90f, 700.0))
            sinceForecast = 0.0
        }
        if (i < route.lastIndex) {
            val seg = p.distanceToAsDouble(route[i + 1])
            traveled += seg
            sinceForecast += seg
        }
        i++
    }
    return pts.takeIf { it.size >= 2 }
}

fun densifyRoute(points: List<GeoPoint>, stepMeters: Double = 18.0): List<GeoPoint> {
    // Lists under two points are returned as the same instance.
    if (points.size < 2) return points
    val out = ArrayList<GeoPoint>()
    out.add(points.first())
    for (i in 0 until points.lastIndex) {
        val a = points[i]
        val b = points[i + 1]
        val d = a.distanceToAsDouble(b)
        if (d <= stepMeters) {
            out.add(b)
            continue
        }
        // For example, a 50 m segment with step 18 gives steps 2, adding the midpoint at t 0.5 and
        // b itself at t 1. Interpolation is linear in degrees.
        val steps = (d / stepMeters).toInt().coerceAtLeast(1)
        for (s in 1..steps) {
            val t = s.toDouble() / steps
            out.add(
                GeoPoint(
                    a.latitude + (b.latitude - a.latitude) * t,
                    a.longitude + (b.longitude - a.longitude) * t,
                ),
            )
        }
    }
    return out
}
