/*
 * Draws a pulse around a pickup point on an osmdroid map while active is set. Each draw projects
 * the point to pixels and then paints one of two things. With system animations off, it paints a
 * single static circle. Otherwise it paints three expanding filled and stroked rings and schedules
 * the next frame.
 */
package ru.callerex.app.ui.map

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.SystemClock
import android.provider.Settings
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

class MarkSearchPulseOverlay(private val map: MapView) : Overlay() {
    var pickup: GeoPoint? = null
    var active: Boolean = false
    /**
     * The animation clock starts at construction, not when active turns on.
     */
    private val startedAt = SystemClock.uptimeMillis()
    private val point = Point()
    var reducedMotion = false

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || !active) return
        val center = pickup ?: return
        // Follow the system setting that turns animations off.
        if (!reducedMotion) {
            // The scale is only read while reducedMotion is false, so once it reads 0 the static
            // circle stays. A failed read counts as motion allowed.
            reducedMotion = runCatching {
                Settings.Global.getFloat(
                    mapView.context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) == 0f
            }.getOrDefault(false)
        }
        mapView.projection.toPixels(center, point)
        val density = mapView.resources.displayMetrics.density
        if (reducedMotion) {
            canvas.drawCircle(
                point.x.toFloat(),
                point.y.toFloat(),
                46f * density,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0x29DFFF45
                },
            )
            return
        }

        // Three expanding rings, evenly offset within one cycle.
        val cycleMillis = 2100L
        val elapsed = (SystemClock.uptimeMillis() - startedAt).mod(cycleMillis)
        repeat(3) { index ->
            val offset = elapsed - index * 700L
            // Each ring lags 700 ms, and adding a cycle before % keeps negative offsets positive.
            // At elapsed 0, ring 0 has phase 1, radius 18 dp and alpha 140. Ring 1 has offset
            // -700, which gives 1400, phase about 0.33, radius about 215 dp and alpha 46.
            val phase = (((offset + cycleMillis) % cycleMillis).toFloat() / cycleMillis)
                .let { 1f - it }
            val smooth = 1f - phase * phase
            val radius = (18f + smooth * 222f) * density
            val alpha = (phase * 0.55f * 255f).toInt().coerceIn(0, 140)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = (alpha shl 24) or 0x00DFFF45
            }
            canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), radius, fill)
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f * density
                color = (alpha.coerceAtMost(230) shl 24) or 0x00B8DA24
            }
            canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), radius, stroke)
        }
        // Asks for a redraw about 16 ms later, which keeps the rings moving. The inactive and
        // static paths return before this line.
        map.postInvalidateDelayed(16L)
    }
}
