// Stand-in for the ride service that network/MarkApi.kt calls (https://ride-service.example/api/v1/),
// which can't be reached here: a small in-memory server on 127.0.0.1 for tests and the local start.
// This file: the records the server keeps, and small helpers for geography, money, time and JSON.
package ridestub

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: the HTTP status and the Russian message sent as {"error": ...}. */
internal class ApiError(val status: Int, message: String) : RuntimeException(message)

internal fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

/** Car classes, cheapest first; a vehicle of one class may also serve every class before it. */
internal val CAR_CLASSES = listOf("ECONOMY", "COMFORT", "COMFORT_PLUS", "BUSINESS")

/** Order statuses after which nothing more happens to the order. */
internal val FINAL_STATUSES = setOf("COMPLETED", "CANCELLED", "NO_DRIVER")

/** Statuses in which a driver is bound to the order. */
internal val DRIVER_STATUSES = setOf("ASSIGNED", "DRIVER_ARRIVING", "DRIVER_ARRIVED", "IN_PROGRESS")

internal val PAYMENT_METHODS = mapOf("CASH" to "Наличные", "DRIVER_TRANSFER" to "Перевод водителю")

internal val STATUS_LABELS = mapOf(
    "SEARCHING" to "Поиск машины",
    "ASSIGNED" to "Водитель назначен",
    "DRIVER_ARRIVING" to "Водитель едет",
    "DRIVER_ARRIVED" to "Водитель на месте",
    "IN_PROGRESS" to "В пути",
    "COMPLETED" to "Завершена",
    "CANCELLED" to "Отменена",
    "NO_DRIVER" to "Машина не найдена",
)

internal class District(
    val code: String, val name: String, val lat: Double, val lon: Double,
    val south: Double, val west: Double, val north: Double, val east: Double,
)

internal class Tariff(
    val carClass: String, val title: String, val description: String,
    val base: Int, val perKm: Int, val minimum: Int,
) {
    /** base + per_km * km, never below the minimum, rounded to whole roubles. */
    fun fare(km: Double): Int {
        val raw = maxOf(minimum.toDouble(), base + perKm * km)
        return (round(raw / 100.0) * 100).toInt()
    }
}

internal class Place(
    val id: Int, val district: String, val label: String, val note: String,
    val kind: String, val icon: String, val lat: Double, val lon: Double,
)

/** A labelled point of a route: origin, stop or destination. */
internal class Point(val label: String, val lat: Double, val lon: Double)

internal class Vehicle(
    val makeModel: String, val plate: String, val modelYear: String,
    var carClass: String, var status: String,
)

internal class Account(
    val id: Int, var phone: String, var email: String, var password: String, var name: String,
    val roles: MutableList<String>, var role: String,
) {
    var payment = "CASH"
    var skin = "skin_08"
    var vehicle: Vehicle? = null
    val devices = mutableListOf<Pair<String, String>>() // platform to token

    // Driver state: whether on shift, and the last known position from online/ping.
    var online = false
    var lat: Double? = null
    var lon: Double? = null
    var heading: Double? = null
    var speed: Double? = null
    var seenAt = 0L
}

internal class Quote(
    val id: String, val ownerId: Int?, val district: String,
    val origin: Point, val stops: List<Point>, val destination: Point,
    val carClass: String, val route: List<DoubleArray>, val km: Double,
    val fares: Map<String, Int>, val createdAt: Long,
    /** Set for a re-quote made by a destination or stop preview of this order. */
    val orderId: String? = null,
    /** "destination" or "stop" for a re-quote, "" for a quote made by quotes/points. */
    val change: String = "",
) {
    val fare: Int get() = fares.getValue(carClass)
}

internal class Order(
    val id: String, val passengerId: Int, var quote: Quote, var payment: String,
    val comment: String, val platform: String, val createdAt: Long,
) {
    var status = "SEARCHING"
    var driverId: Int? = null
    var rating: Int? = null
    var shareToken: String? = null
    var stopsReached = 0
    var finishedAt: Long? = null
    var cancelReason = ""
    val declinedBy = mutableSetOf<Int>()
    val finished: Boolean get() = status in FINAL_STATUSES
}

internal class Offer(val id: Int, val orderId: String, val driverId: Int, val createdAt: Long) {
    var state = "PENDING" // PENDING, ACCEPTED, DECLINED, EXPIRED, WITHDRAWN
}

internal class Message(
    val id: Int, val userId: Int, val orderId: String?, val text: String,
    val from: String, val category: String, val createdAt: Long,
)

internal class Notice(val id: Int, val userId: Int, val title: String, val body: String, val orderId: String?, val createdAt: Long)

internal class Recovery(val accountId: Int, val code: String, val createdAt: Long) {
    var attempts = 0
}

// ---------------------------------------------------------------- geography

internal fun distanceM(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val dLat = Math.toRadians(bLat - aLat)
    val dLon = Math.toRadians(bLon - aLon)
    val h = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).let { it * it }
    return 2 * 6371000.0 * atan2(sqrt(h), sqrt(1 - h))
}

internal fun bearingDeg(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val f1 = Math.toRadians(aLat)
    val f2 = Math.toRadians(bLat)
    val dl = Math.toRadians(bLon - aLon)
    val y = sin(dl) * cos(f2)
    val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

/** A polyline through the points: straight segments, each with its midpoint added. */
internal fun polyline(points: List<DoubleArray>): List<DoubleArray> {
    val out = ArrayList<DoubleArray>()
    for (i in points.indices) {
        val p = points[i]
        if (i > 0) {
            val q = points[i - 1]
            out.add(doubleArrayOf((q[0] + p[0]) / 2, (q[1] + p[1]) / 2))
        }
        out.add(p)
    }
    return out
}

internal fun lengthM(line: List<DoubleArray>): Double =
    line.zipWithNext().sumOf { (a, b) -> distanceM(a[0], a[1], b[0], b[1]) }

internal fun round6(v: Double) = round(v * 1e6) / 1e6

internal fun round1(v: Double) = round(v * 10) / 10

/** Minutes to cover the distance at about 30 km/h (500 m a minute), at least one. */
internal fun minutesFor(meters: Double): Int = maxOf(1, Math.ceil(meters / 500.0).toInt())

// ---------------------------------------------------------------- money and time

/** 145000 kopecks -> "1 450 ₽". */
internal fun rub(kopecks: Int): String {
    val digits = (kopecks / 100).toString()
    val grouped = digits.reversed().chunked(3).joinToString(" ").reversed()
    return "$grouped ₽"
}

private val MOSCOW: ZoneId = ZoneId.of("Europe/Moscow")
private val DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(MOSCOW)

internal fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

internal fun humanDate(millis: Long): String = DATE.format(Instant.ofEpochMilli(millis))

internal fun localDay(millis: Long) = Instant.ofEpochMilli(millis).atZone(MOSCOW).toLocalDate()

// ---------------------------------------------------------------- JSON (only the API Android's org.json has)

/** Builds an object; a null value becomes JSON null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, v ?: JSONObject.NULL)
    return o
}

internal fun arr(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    for (item in items) a.put(item ?: JSONObject.NULL)
    return a
}

internal fun lineJson(line: List<DoubleArray>): JSONArray =
    arr(line.map { JSONArray().put(round6(it[0])).put(round6(it[1])) })

internal fun pointJson(p: Point) = obj("label" to p.label, "latitude" to round6(p.lat), "longitude" to round6(p.lon))

/** The trimmed string under the key, "" when absent or null. */
internal fun JSONObject.str(key: String): String = if (has(key) && !isNull(key)) optString(key).trim() else ""

/** The finite number under the key, null when absent, null or not a number. */
internal fun JSONObject.num(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { it.isFinite() } else null

internal fun JSONObject.lat(key: String): Double =
    num(key)?.takeIf { it in -90.0..90.0 } ?: fail(400, "Некорректная широта: $key")

internal fun JSONObject.lon(key: String): Double =
    num(key)?.takeIf { it in -180.0..180.0 } ?: fail(400, "Некорректная долгота: $key")

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
