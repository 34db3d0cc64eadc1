/*
 * Builds the osmdroid map overlays for a ride screen: route polylines, pickup, destination and
 * numbered-stop pins, organization pins, and the driver's car cursor, each drawn into a fresh ARGB
 * bitmap scaled by screen density. The route helpers are layered: a wide dark underlay goes under
 * a narrower lime or grey line of the same points. remainingRouteAhead and splitRouteAtCar both
 * find the car's nearest point on the route through projectOnSegment, then cut the point list
 * there. Car bitmaps come from a PNG skin chosen by skinResource, which falls back to skin_08
 * through normalizedSkin, and are rotated into the bitmap before it becomes a marker icon.
 */
package ru.callerex.app.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import ru.callerex.app.R

/**
 * Клиентский UX поверх OpenStreetMap: pickup, destination, stops, organizations, driver chevron.
 */
object MarkLiveMapArt {
    /**
     * Colors are packed ARGB; the hex literals are Long because they exceed Int range, so toInt()
     * keeps the same bits as a negative Int that Paint accepts.
     */
    const val Ink = 0xFF20252B.toInt()
    const val BlueGps = 0xFF2683F4.toInt()
    const val Lime = 0xFFDFFF45.toInt()
    const val Graphite = 0xFF24292E.toInt()
    const val RoutePassed = 0xFFA6ADB0.toInt() // серый — уже проехали

    /**
     * Alpha 0x40 over black, so the organization pin shadow is a translucent darkening rather than
     * an opaque disc.
     */
    private const val SoftShadow = 0x40000000.toInt()

    /** Подложка под маршрут — тёмный «бордюр». */
    fun routeUnderlay(points: List<GeoPoint>, density: Float, navScale: Boolean = false): Polyline =
        Polyline().apply {
            // The points are copied into a new ArrayList, so later changes to the caller's list do
            // not reach the polyline.
            setPoints(ArrayList(points))
            outlinePaint.color = Ink
            // This is wider than the 6 dp lime or grey line, so the underlay shows as a dark edge
            // about 1.75 to 2 dp on each side; osmdroid draws overlays in list order, so it must
            // be added before the line it frames.
            outlinePaint.strokeWidth = (if (navScale) 10f else 9.5f) * density
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.isAntiAlias = true
        }

    /** Основная линия «впереди» — яркий lime поверх подложки. */
    fun routeLime(points: List<GeoPoint>, density: Float, navScale: Boolean = false): Polyline =
        Polyline().apply {
            setPoints(ArrayList(points))
            outlinePaint.color = Lime
            // navScale is not read here, so the lime width stays 6 dp in both modes, matching
            // routePassed.
            outlinePaint.strokeWidth = 6f * density
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.isAntiAlias = true
        }

    /** Уже проехали — серая линия. */
    fun routePassed(points: List<GeoPoint>, density: Float): Polyline =
        Polyline().apply {
            setPoints(ArrayList(points))
            outlinePaint.color = RoutePassed
            outlinePaint.strokeWidth = 6f * density
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.isAntiAlias = true
        }

    /**
     * Pickup pin whose tip sits on the coordinate because of the center-bottom anchor.
     */
    fun pickupMarker(map: MapView, lat: Double, lon: Double): Marker =
        Marker(map).apply {
            position = GeoPoint(lat, lon)
            title = "Откуда"
            icon = BitmapDrawable(map.context.resources, drawPin(map.context, pickup = true))
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // With a null info window, tapping the marker opens no osmdroid bubble; the same holds
            // for every marker built here.
            infoWindow = null
        }

    fun destinationMarker(map: MapView, lat: Double, lon: Double): Marker =
        Marker(map).apply {
            position = GeoPoint(lat, lon)
            title = "Куда"
            icon = BitmapDrawable(map.context.resources, drawPin(map.context, pickup = false))
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            infoWindow = null
        }

    fun stopMarker(map: MapView, lat: Double, lon: Double, number: Int): Marker =
        Marker(map).apply {
            position = GeoPoint(lat, lon)
            title = "Остановка $number"
            val density = map.context.resources.displayMetrics.density
            // Square icon of 34 dp, and never below 34 px; at density 0.75 the product is 25, so
            // it is raised to 34.
            val size = (34 * density).toInt().coerceAtLeast(34)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val cx = size / 2f
            val cy = size / 2f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Graphite
            // The radius leaves 2 dp of margin, so the 2 dp lime stroke drawn next on the same
            // circle stays inside the bitmap.
            canvas.drawCircle(cx, cy, cx - 2f * density, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * density
            paint.color = Lime
            // The same Paint is reused, so the style is switched back to FILL afterwards,
            // otherwise the number text would be drawn as an outline.
            canvas.drawCircle(cx, cy, cx - 2f * density, paint)
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 13f * density
            paint.isFakeBoldText = true
            // ascent is negative, so this centers the glyphs vertically; with ascent -12 and
            // descent 3 the baseline is cy + 4.5.
            val baseline = cy - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(number.toString(), cx, baseline, paint)
            icon = BitmapDrawable(map.context.resources, bitmap)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            infoWindow = null
        }

    fun organizationMarker(map: MapView, place: MarkOrganizationPin): Marker =
        Marker(map).apply {
            position = GeoPoint(place.latitude, place.longitude)
            title = place.label
            // Keeps the source place on the marker, so it can be read back from the Marker object.
            relatedObject = place
            icon = BitmapDrawable(map.context.resources, drawOrgPin(map.context, place.icon))
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            infoWindow = null
        }

    private fun drawOrgPin(context: Context, iconKey: String): Bitmap {
        val density = context.resources.displayMetrics.density
        // 40 dp square with a floor of 40 px; cy is shifted 2 dp up so the shadow, offset 2 dp
        // down, stays symmetric around the marker.
        val size = (40 * density).toInt().coerceAtLeast(40)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        val cy = cx - 2f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Тень
        paint.color = SoftShadow
        paint.style = Paint.Style.FILL
        // Drawn first and 1 dp larger than the 12 dp body, so only a rim shows below and around
        // it.
        canvas.drawCircle(cx, cy + 2f * density, 13f * density, paint)

        // Фон — тёмный круг
        paint.color = Graphite
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, 12f * density, paint)

        // Стрелка вниз (указатель на точку)
        paint.color = Graphite
        val arrow = Path()
        // Triangle from 8 to 16 dp below the circle center; with cx at 20 dp and cy at 18 dp its
        // tip lands at 34 dp of the 40 dp square.
        arrow.moveTo(cx - 7f * density, cy + 8f * density)
        arrow.lineTo(cx + 7f * density, cy + 8f * density)
        arrow.lineTo(cx, cy + 16f * density)
        arrow.close()
        canvas.drawPath(arrow, paint)

        // Emoji/символ иконки
        paint.color = Lime
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 11f * density
        paint.isFakeBoldText = true
        // Fixed 4 dp offset rather than a measured center like stopMarker, so symbols with unusual
        // metrics may sit slightly off center.
        val baseline = cy + 4f * density
        // Unknown or empty keys fall to the bullet, so every organization still gets a visible
        // symbol.
        val symbol = when (iconKey) {
            "fuel", "transport" -> "⛽"
            "shop", "store", "cart" -> "🛍"
            "food", "cafe" -> "🍴"
            "medical", "pharmacy" -> "+"
            "school" -> "🎓"
            "bank" -> "₽"
            "government" -> "⌂"
            "services" -> "⌂"
            "building" -> "⌂"
            "star" -> "★"
            else -> "•"
        }
        canvas.drawText(symbol, cx, baseline, paint)
        return bitmap
    }

    /**
     * Курсор водителя: машина выбранного скина, повёрнутая по [heading].
     */
    fun carMarker(map: MapView, lat: Double, lon: Double, heading: Float?, skin: String = "skin_08"): Marker =
        Marker(map).apply {
            position = GeoPoint(lat, lon)
            title = "Авто"
            // A null heading becomes 0, so the car points north-up; a new bitmap and PNG decode
            // happen on each call.
            icon = BitmapDrawable(map.context.resources, drawCarChevron(map.context, heading ?: 0f, skin))
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            infoWindow = null
            // Flat markers are drawn in map coordinates, so the car turns with the map instead of
            // staying screen-aligned.
            isFlat = true
            rotation = 0f  // bearing уже в bitmap, OSMDroid пере-rotate не нужен
        }

    /** Угол от точки `from` к `to` в градусах (0 — на север, направление по часовой). */
    fun bearing(from: GeoPoint, to: GeoPoint): Float {
        // Initial great-circle bearing; for example, from (0,0) to (0,1), y = sin 1° and x = 0, so
        // atan2 gives 90, meaning east.
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val y = Math.sin(dLon) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)
        val deg = Math.toDegrees(Math.atan2(y, x))
        // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0 up to but not
        // including 360, so -90 becomes 270.
        return ((deg + 360) % 360).toFloat()
    }

    /**
     * Точка на расстоянии [meters] вперёд от позиции (lat, lon) в направлении
     * [headingDegrees] (0 — север).
     */
    fun pointAhead(
        lat: Double, lon: Double,
        headingDegrees: Float, meters: Double,
    ): GeoPoint {
        val h = Math.toRadians(headingDegrees.toDouble())
        val rLat = Math.toRadians(lat)
        val rLon = Math.toRadians(lon)
        // Angular distance on a sphere of this radius; 1000 m gives about 1.568e-4 rad.
        val angDist = meters / 6_378_137.0  // радиус Земли
        val lat2 = Math.asin(
            Math.sin(rLat) * Math.cos(angDist) +
            Math.cos(rLat) * Math.sin(angDist) * Math.cos(h)
        )
        // Spherical destination formula; heading 0 and 1000 m from (0,0) gives about (0.008983,
        // 0). The longitude is not wrapped into -180..180.
        val lon2 = rLon + Math.atan2(
            Math.sin(h) * Math.sin(angDist) * Math.cos(rLat),
            Math.cos(angDist) - Math.sin(rLat) * Math.sin(lat2),
        )
        return GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2))
    }

    /**
     * Остаток маршрута впереди машины: начинается в позиции машины, затем
     * её проекция на ближайший сегмент и все последующие точки маршрута.
     * То, что позади машины, отбрасывается.
     */
    fun remainingRouteAhead(
        carLat: Double,
        carLon: Double,
        line: List<GeoPoint>,
    ): List<GeoPoint> {
        // An empty or single-point list is returned as is, with no car point added.
        if (line.size < 2) return line

        // 1) Ищем ближайшую проекцию машины на какой-нибудь сегмент.
        var bestSeg = 0
        var bestT = 0.0
        var bestLat = line[0].latitude
        var bestLon = line[0].longitude
        var bestDist = Double.MAX_VALUE
        // Strict < keeps the earliest segment when two are equally close, for example where the
        // route doubles back.
        for (i in 0 until line.lastIndex) {
            val q = projectOnSegment(carLat, carLon, line[i], line[i + 1])
            if (q.dist < bestDist) {
                bestDist = q.dist
                bestSeg = i
                bestT = q.t
                bestLat = q.lat
                bestLon = q.lon
            }
        }

        // 2) Собираем хвост: проекция машины + все последующие точки маршрута.
        val result = ArrayList<GeoPoint>()
        result.add(GeoPoint(carLat, carLon))
        // When t is above 0.995 the projection is nearly the segment end, so it is left out and
        // the next route point follows the car directly; for A-B-C with the car halfway along A-B,
        // the result is car, projection, B, C.
        if (bestT <= 0.995) result.add(GeoPoint(bestLat, bestLon))
        // следующая точка маршрута после конца сегмента, где мы наезжаем
        for (i in (bestSeg + 1) until line.size) {
            val p = line[i]
            // пропускаем дубли точки машины
            val last = result.last()
            // Compares with the last point already added, in degrees, so consecutive
            // near-identical points are dropped, not only repeats of the car.
            if (kotlin.math.abs(last.latitude - p.latitude) < 1e-7 &&
                kotlin.math.abs(last.longitude - p.longitude) < 1e-7) continue
            result.add(p)
        }

        // 3) Защита — если получилось меньше двух точек, отдаём от машины до финиша.
        if (result.size < 2) {
            // Reached when every later point was dropped as a duplicate, for example when the car
            // sits exactly on the final point; the result then still has two points.
            return listOf(GeoPoint(carLat, carLon), line.last())
        }
        return result
    }

    /**
     * Делит полный список точек маршрута на две части: проехали (начало
     * маршрута → проекция машины) и впереди (машина → проекция → конец).
     * Возвращает пару [Passed, Ahead].
     */
    fun splitRouteAtCar(
        carLat: Double,
        carLon: Double,
        line: List<GeoPoint>,
    ): Pair<List<GeoPoint>, List<GeoPoint>> {
        // With fewer than two points there is no segment, so nothing counts as passed and the
        // input goes back unchanged as the ahead part.
        if (line.size < 2) return emptyList<GeoPoint>() to line

        // Находим ближайший сегмент + точку проекции на нём.
        var bestSeg = 0
        var bestPoint = line.first()
        var bestDist = Double.MAX_VALUE
        // Same nearest-segment search as remainingRouteAhead, but only the projected point is
        // kept, not t.
        for (i in 0 until line.lastIndex) {
            val q = projectOnSegment(carLat, carLon, line[i], line[i + 1])
            if (q.dist < bestDist) {
                bestDist = q.dist
                bestSeg = i
                bestPoint = GeoPoint(q.lat, q.lon)
            }
        }

        val passed = ArrayList<GeoPoint>(bestSeg + 2)
        // Passed holds every vertex up to the start of the nearest segment; capacity bestSeg + 2
        // leaves room for the projection.
        for (i in 0..bestSeg) passed.add(line[i])
        // Добавляем проекцию машины, если она существенно отличается от
        // последней точки сегмента (иначе дубль с нулевой длиной).
        if (passed.last().distanceToAsDouble(bestPoint) > 0.5) {
            passed.add(bestPoint)
        }

        // Capacity covers the car, the projection and the vertices after bestSeg.
        val remaining = ArrayList<GeoPoint>(line.size - bestSeg + 1)
        remaining.add(GeoPoint(carLat, carLon))
        // Unlike remainingRouteAhead, the projection is kept here whenever it is more than 0.5 m
        // from the car, however close it is to the segment end.
        if (remaining.last().distanceToAsDouble(bestPoint) > 0.5) {
            remaining.add(bestPoint)
        }
        // Starts at bestSeg + 1, so the segment's start vertex is only in passed and the two lists
        // share just the projection.
        for (i in (bestSeg + 1) until line.size) {
            remaining.add(line[i])
        }

        return passed to remaining
    }

    // ── Геометрия: проекция точки на отрезок ────────────────────────────

    private data class SegmentProjection(val lat: Double, val lon: Double, val t: Double, val dist: Double)

    /**
     * Возвращает параметр [0..1] проекции точки (lat,lon) на сегмент a-b,
     * точку проекции и расстояние от исходной точки до проекции (в метрах).
     */
    private fun projectOnSegment(lat: Double, lon: Double, a: GeoPoint, b: GeoPoint): SegmentProjection {
        // Локальная плоская аппроксимация для коротких сегментов.
        val dLat = b.latitude - a.latitude
        val dLon = b.longitude - a.longitude
        /**
         * A zero-length segment has no direction, so its only point is the projection, with t = 0
         * and the true distance.
         */
        if (dLat == 0.0 && dLon == 0.0) {
            return SegmentProjection(a.latitude, a.longitude, 0.0,
                a.distanceToAsDouble(GeoPoint(lat, lon)))
        }
        /**
         * Longitude is scaled by cos of the segment start's latitude, so degrees on both axes are
         * roughly equal in length over short spans.
         */
        val cosLat = kotlin.math.cos(Math.toRadians(a.latitude))
        val toXc = (lon - a.longitude) * cosLat
        val toYc = (lat - a.latitude)
        val segXc = dLon * cosLat
        val segYc = dLat
        val lenSq = segXc * segXc + segYc * segYc
        /**
         * t is clamped to 0..1 so the projection never leaves the segment; lenSq can still vanish
         * after scaling, for example near a pole where cos is 0.
         */
        val t = if (lenSq <= 1e-18) 0.0 else
            ((toXc * segXc + toYc * segYc) / lenSq).coerceIn(0.0, 1.0)
        /**
         * The point is interpolated in raw degrees; with a=(0,0), b=(0,1) and the car at
         * (0.001,0.5), t is 0.5 and the projection is (0,0.5).
         */
        val pLat = a.latitude + dLat * t
        val pLon = a.longitude + dLon * t
        val carPt = GeoPoint(lat, lon)
        /**
         * Only the distance uses osmdroid's distanceToAsDouble in meters; t comes from the flat
         * approximation.
         */
        return SegmentProjection(pLat, pLon, t, carPt.distanceToAsDouble(GeoPoint(pLat, pLon)))
    }

    /**
     * Пин «Откуда»/«Куда»: капля с мягкой тенью и обводкой.
     */
    private fun drawPin(context: Context, pickup: Boolean): Bitmap {
        val density = context.resources.displayMetrics.density
        val w = 36f * density
        val h = 44f * density
        // The bitmap is square on the 44 dp height, so the 36 dp width w only shapes the curve
        // control points and leaves side margins.
        val size = h.toInt().coerceAtLeast(44)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        val topInset = 2f * density
        val bottomY = 42f * density
        val circleCy = 17f * density

        // Мягкая тень под пином
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x26000000.toInt()
            style = Paint.Style.FILL
        }
        val shadowPath = Path().apply {
            moveTo(cx, topInset + 2f * density)
            // Same teardrop moved 2 dp down with a tip 1.5 dp lower, drawn before the body so it
            // only peeks out below and around it.
            cubicTo(cx - w * 0.44f, topInset + 2f * density, cx - w * 0.48f, circleCy + 10f * density, cx, bottomY + 1.5f * density)
            cubicTo(cx + w * 0.48f, circleCy + 10f * density, cx + w * 0.44f, topInset + 2f * density, cx, topInset + 2f * density)
            close()
        }
        canvas.drawPath(shadowPath, shadow)

        // Основной силуэт
        val pinPath = Path().apply {
            moveTo(cx, topInset)
            cubicTo(cx - w * 0.44f, topInset, cx - w * 0.48f, circleCy + 8f * density, cx, bottomY)
            cubicTo(cx + w * 0.48f, circleCy + 8f * density, cx + w * 0.44f, topInset, cx, topInset)
            close()
        }

        if (pickup) {
            // «Откуда» — белая капля, lime круг
            val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            // Fill comes before the stroke so the border stays on top of the body edge.
            canvas.drawPath(pinPath, body)
            val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Graphite; style = Paint.Style.STROKE; strokeWidth = 2f * density
            }
            canvas.drawPath(pinPath, border)

            // The lime dot is filled first and its graphite ring stroked over it at the same
            // radius, giving the dot a dark outline.
            val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Lime; style = Paint.Style.FILL }
            canvas.drawCircle(cx, circleCy, 7.5f * density, circle)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Graphite; style = Paint.Style.STROKE; strokeWidth = 1.5f * density
            }
            canvas.drawCircle(cx, circleCy, 7.5f * density, ring)
        } else {
            // «Куда» — тёмная капля, белый квадрат со скруглёнными углами
            val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Graphite }
            // Destination inverts the pickup palette: dark body with a white border.
            canvas.drawPath(pinPath, body)
            val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f * density
            }
            canvas.drawPath(pinPath, border)

            // Белый квадратик
            val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
            // 13 dp rounded square with 2 dp corners, centered at the same height as the pickup
            // dot.
            canvas.drawRoundRect(cx - 6.5f * density, circleCy - 6.5f * density, cx + 6.5f * density, circleCy + 6.5f * density, 2f * density, 2f * density, circle)
        }

        return bitmap
    }

    /**
     * Машина водителя, ориентированная по [headingDegrees]. Скин — `skin_XX`,
     * по умолчанию `skin_08`.
     */
    fun drawCarChevron(context: Context, headingDegrees: Float, skin: String = "skin_08"): Bitmap =
        drawOrientedCar(context, headingDegrees, 44f, skin)

    /**
     * Стрелка водителя. Визуально совпадает с обычным курсором машины.
     */
    fun drawDriverArrow(context: Context, headingDegrees: Float, skin: String = "skin_08"): Bitmap =
        drawOrientedCar(context, headingDegrees, 44f, skin)

    /**
     * Увеличенная картинка машины для прибытия.
     */
    fun drawArrivalCar(context: Context, headingDegrees: Float, skin: String = "skin_08"): Bitmap =
        drawOrientedCar(context, headingDegrees, 52f, skin)

    private fun drawOrientedCar(
        context: Context,
        headingDegrees: Float,
        widthDp: Float,
        skin: String,
    ): Bitmap {
        val density = context.resources.displayMetrics.density
        // Bitmap с запасом, чтобы повёрнутая машина не обрезалась: сторона не меньше диагонали
        // машины.
        val bitmapSize = (2.25f * widthDp * density).toInt().coerceAtLeast(64)
        val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = bitmapSize / 2f
        val cy = bitmapSize / 2f

        canvas.save()
        // The rotation is about the bitmap center and stays in effect until restore, so only the
        // car image is turned.
        canvas.rotate(headingDegrees, cx, cy)

        // The PNG is decoded again on each call; skinResource always yields a drawable, falling
        // back to skin_08 for null or unknown skins.
        val pngDecoded = BitmapFactory.decodeResource(
            context.resources,
            skinResource(skin),
        )
        // For widthDp 44 the car is drawn 56 dp wide and 78 dp tall; for 52 it is about 66.2 by
        // 92.2 dp, centered in the bitmap.
        val carW = 1.2727273f * widthDp * density
        val carH = widthDp * 1.7727273f * density
        val half = carW / 2f
        val halfV = carH / 2f
        canvas.drawBitmap(
            pngDecoded,
            null,
            RectF(cx - half, cy - halfV, cx + half, cy + halfV),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )

        // Pairs with save above; the canvas is not used after this, so the bitmap already holds
        // the rotated car.
        canvas.restore()
        return bitmap
    }

    /** Все поддерживаемые PNG-кожи водителя. */
    fun normalizedSkin(raw: String?): String =
        when (raw) {
            "skin_01", "skin_02", "skin_03", "skin_04", "skin_05",
            "skin_06", "skin_07", "skin_08", "skin_09", "skin_10" -> raw
            else -> "skin_08"
        }

    /** Маппинг skin_id → R.drawable.mark_car_skin_XX. */
    @androidx.annotation.DrawableRes
    fun skinResource(raw: String?): Int =
        when (normalizedSkin(raw)) {
            "skin_01" -> R.drawable.mark_car_skin_01
            "skin_02" -> R.drawable.mark_car_skin_02
            "skin_03" -> R.drawable.mark_car_skin_03
            "skin_04" -> R.drawable.mark_car_skin_04
            "skin_05" -> R.drawable.mark_car_skin_05
            "skin_06" -> R.drawable.mark_car_skin_06
            "skin_07" -> R.drawable.mark_car_skin_07
            "skin_09" -> R.drawable.mark_car_skin_09
            "skin_10" -> R.drawable.mark_car_skin_10
            else -> R.drawable.mark_car_skin_08
        }
}

/*
 * Builds and paints the osmdroid map used for live trips. configureMarkMapCache sets the global
 * tile cache and download limits, and markLiveMapView creates a view with the proxy tile source
 * and its pulse and GPS overlays. paintMarkTrip then layers route lines, the pulse, the GPS dot
 * and the markers in draw order, and clearMarkTripOverlays undoes its Marker and Polyline
 * additions. densifyRoute and corridorAhead derive point lists from a route polyline.
 */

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
    gps.location =
        if (gpsLat != null && gpsLon != null) {
            GeoPoint(gpsLat, gpsLon)
        } else {
            null
        }
    gps.accuracyMeters = gpsAccuracyMeters
    pulse.pickup =
        if (pickupLat != null && pickupLon != null) {
            GeoPoint(pickupLat, pickupLon)
        } else {
            null
        }
    // The pulse runs only while searching with a known pickup.
    pulse.active = searching && pulse.pickup != null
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