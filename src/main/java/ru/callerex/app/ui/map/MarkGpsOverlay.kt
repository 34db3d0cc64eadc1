/*
 * Draws a GPS position dot on an osmdroid map, with an accuracy circle under it when a positive
 * accuracy is set. Callers set location and accuracyMeters, and the map redraws the overlay.
 * Nothing is drawn while location is null.
 */
package ru.callerex.app.ui.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/** Синяя точка GPS с кругом точности (не стрелка навигации). */
class MarkGpsOverlay(private val map: MapView) : Overlay() {
    var location: GeoPoint? = null
    var accuracyMeters: Float? = null
    /**
     * Pixel points are reused so each draw does not allocate them.
     */
    private val center = Point()
    private val north = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        val pos = location ?: return
        val d = map.resources.displayMetrics.density
        mapView.projection.toPixels(pos, center)
        accuracyMeters?.takeIf { it > 0f }?.let { acc ->
            val n = MarkLiveMapArt.pointAhead(pos.latitude, pos.longitude, 0f, acc.toDouble())
            mapView.projection.toPixels(n, north)
            val r = (Math.abs(center.y - north.y).toFloat()).coerceAtLeast(10f * d)
            canvas.drawCircle(
                center.x.toFloat(),
                center.y.toFloat(),
                r,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1F2683F4 },
            )
        }
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), 10f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        canvas.drawCircle(center.x.toFloat(), center.y.toFloat(), 7f * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MarkLiveMapArt.BlueGps })
    }
}
