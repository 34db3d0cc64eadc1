/*
 * Moves a single car marker on an osmdroid map between position fixes. snap places the marker at
 * once. retarget starts a ValueAnimator that walks the marker along a polyline or a straight line
 * while turning its heading along the shorter arc. clear removes the marker and resets state, so
 * the next retarget places it without animation. All of these share from, to, heading and one
 * cached icon, and each cancels the running animator first, so only one animation drives the
 * marker.
 */
package ru.callerex.app.ui.map

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.animation.LinearInterpolator
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Плавное перемещение авто-маркера между GPS-фиксами.
 *
 * Анимация: ValueAnimator перетягивает маркер между последней позицией и новой
 * целью, поворачивает bearing по кратчайшей дуге. Длительность задаёт вызывающий.
 */
class MarkCarMotion(
    private val map: MapView,
    /** Стрелка водителя вместо шеврона машины. */
    private val driverStyle: Boolean = false,
    /** Курсор зафиксирован на экране: маркер рисуется пустым битмапом. */
    private val screenFixedCursor: Boolean = false,
    initialSkin: String = "skin_08",
) {
    /**
     * Created lazily by ensureMarker and added to the map overlays; it is null again after clear.
     */
    var marker: Marker? = null
        private set

    /** Выбранный скин; меняется live через [setSkin]. */
    private var skin: String = MarkLiveMapArt.normalizedSkin(initialSkin)

    /**
     * Dropping the cached icon forces icon() to redraw with the new skin even when the heading
     * quantum has not changed.
     */
    fun setSkin(next: String) {
        val v = MarkLiveMapArt.normalizedSkin(next)
        if (v == skin) return
        skin = v
        cachedIcon = null
        cachedIconHeading = Float.NaN
        marker?.let { it.icon = icon(heading) }
        map.invalidate()
    }
    private var animator: ValueAnimator? = null
    private var from: GeoPoint = GeoPoint(0.0, 0.0)
    private var to: GeoPoint = GeoPoint(0.0, 0.0)
    private var heading: Float = 0f
    private var cachedIcon: BitmapDrawable? = null
    private var cachedIconHeading: Float = Float.NaN
    /**
     * False until the first snap or retarget and again after clear; it decides whether retarget
     * animates or just places the marker.
     */
    private var hasPoint = false

    private fun icon(headingDeg: Float): BitmapDrawable {
        // Квантуем градусы до 4°, чтобы не перерисовывать иконку на каждом тике.
        val quantHeading = (Math.rint(((headingDeg % 360f + 360f) % 360f / 4.0f).toDouble()).toFloat() * 4f) % 360f
        cachedIcon?.let {
            if (kotlin.math.abs(cachedIconHeading - quantHeading) < 0.5f) return it
        }
        val bmp = if (screenFixedCursor) {
            // Маркер не рисуем — пустой битмап 1×1.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else if (driverStyle) MarkLiveMapArt.drawDriverArrow(map.context, quantHeading, skin)
          else MarkLiveMapArt.drawCarChevron(map.context, quantHeading, skin)
        return BitmapDrawable(map.context.resources, bmp).also {
            cachedIcon = it
            cachedIconHeading = quantHeading
        }
    }

    fun snap(lat: Double, lon: Double, headingDegrees: Float, invalidate: Boolean = true) {
        animator?.cancel()
        val p = GeoPoint(lat, lon)
        from = p
        to = p
        heading = headingDegrees
        hasPoint = true
        ensureMarker(p, headingDegrees)
        if (invalidate) map.invalidate()
    }

    /**
     * @param path опциональные промежуточные точки между fromPos→toPos.
     *   Анимация идёт по ломаной: каждый тик ValueAnimator'а интерполирует позицию
     *   внутри сегмента, на который попадает прогресс. Если пусто — линейная
     *   прокатка fromPos→toPos.
     */
    fun retarget(
        lat: Double,
        lon: Double,
        headingDegrees: Float?,
        durationMs: Long = 3100L,
        path: List<GeoPoint> = emptyList(),
    ) {
        val target = GeoPoint(lat, lon)
        // A null heading is taken from the bearing between the previous animation start and the
        // new point; before the first fix the old heading is kept.
        val targetHeading = headingDegrees ?: if (hasPoint) MarkLiveMapArt.bearing(from, target) else heading
        if (!hasPoint) {
            from = target; to = target; heading = targetHeading; hasPoint = true
            ensureMarker(target, targetHeading)
            map.invalidate(); return
        }
        // Targets within 0.15 m of the current goal are ignored, so jitter does not restart the
        // running animation.
        if (to.distanceToAsDouble(target) < 0.15) return
        animator?.cancel()
        // Starting from the marker's current position, which may be mid-animation, avoids a jump
        // when a fix arrives before the previous animation ends.
        val startPos = marker?.position ?: to
        from = startPos; to = target

        // Анимируем по ломаной [from, ...path, to] с пер-сегментной интерполяцией;
        // если path длиннее 64 точек — прямой сегмент from→to.
        val waypoints: List<GeoPoint> = if (path.size <= 64)
            listOf(from) + path + listOf(target)
        else listOf(from, target)
        val segLens = waypoints.zipWithNext { a, b -> a.distanceToAsDouble(b) }
        val totalMeters = segLens.sum()
        // Если суммарная длина ломаной вне 0.01..1200 м — линейно from→to.
        val plausible = totalMeters in 0.01..1200.0
        val startHeading = heading
        // Example: a turn from 350 to 10 gives ((10-350+540)%360)-180 = 20, a 20° clockwise turn
        // instead of 340° back.
        val deltaH = ((targetHeading - startHeading + 540f) % 360f) - 180f
        // The end heading is stored at once, normalised to 0..360, so a later retarget turns from
        // the intended bearing even if this animation is cut short.
        heading = ((startHeading + deltaH) % 360f + 360f) % 360f
        ensureMarker(startPos, startHeading)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The duration is clamped: 100 ms becomes 250 ms and 8000 ms becomes 5000 ms.
            duration = durationMs.coerceIn(250L, 5000L)
            interpolator = LinearInterpolator()
            addUpdateListener {
                val f = it.animatedValue as Float
                val interp = if (plausible) {
                    val targetDist = totalMeters * f
                    var leftover = targetDist
                    var resultPos: GeoPoint? = null
                    // Walks the segments, subtracting their lengths until the remaining distance
                    // fits. Example: with segments of 30 m and 70 m at f = 0.5, the marker lands
                    // 20 m into the second segment, which is 2/7 of it.
                    for (i in segLens.indices) {
                        if (leftover <= segLens[i] || i == segLens.lastIndex) {
                            // A zero-length segment yields its end point. The last segment always
                            // ends the loop, which absorbs rounding.
                            val sub = if (segLens[i] > 0) (leftover / segLens[i]).coerceIn(0.0, 1.0) else 1.0
                            val a = waypoints[i]; val b = waypoints[i + 1]
                            resultPos = GeoPoint(
                                a.latitude + (b.latitude - a.latitude) * sub,
                                a.longitude + (b.longitude - a.longitude) * sub,
                            )
                            break
                        }
                        leftover -= segLens[i]
                    }
                    resultPos ?: target
                } else {
                    GeoPoint(
                        from.latitude + (to.latitude - from.latitude) * f.toDouble(),
                        from.longitude + (to.longitude - from.longitude) * f.toDouble(),
                    )
                }
                val m = marker ?: return@addUpdateListener
                m.position = interp
                // Bearing поворачиваем по кратчайшей дуге: startHeading + delta*f.
                m.icon = icon(startHeading + deltaH * f)
                map.invalidate()
            }
            start()
        }
    }

    fun clear() {
        animator?.cancel(); animator = null
        // Resetting hasPoint and the icon cache means the next retarget places the marker directly
        // and redraws its icon.
        marker?.let { map.overlays.remove(it) }
        marker = null
        hasPoint = false
        cachedIcon = null
        cachedIconHeading = Float.NaN
    }

    fun elevate() {
        val m = marker ?: return
        // Поднимаем маркер поверх остальных оверлеев карты.
        map.overlays.remove(m)
        map.overlays.add(m)
    }

    private fun ensureMarker(at: GeoPoint, headingDeg: Float) {
        val existing = marker
        if (existing == null) {
            val m = MarkLiveMapArt.carMarker(map, at.latitude, at.longitude, headingDeg, skin)
            // Поворачиваем сам bitmap, rotation osmdroid'а держим нулевым.
            m.icon = icon(headingDeg)
            m.isFlat = true
            m.rotation = 0f
            marker = m
            map.overlays.add(m)
        } else {
            existing.position = at
            existing.icon = icon(headingDeg)
            existing.isFlat = true
            existing.rotation = 0f
        }
    }
}
