/*
 * Wraps a JSON-over-HTTP ride service: each public method builds a path, an optional query string
 * and an optional JSONObject body, then hands them to the private call, which sends them with one
 * shared OkHttpClient and returns the parsed response object. The token is the only mutable state;
 * setToken replaces it and every later request carries it in an Authorization header. HTTP error
 * statuses and network failures both surface as ApiException. Some flows need two calls in order:
 * previewing a destination or stop, then confirming it with the ids from that preview's response.
 */
package ru.callerex.app.network

import android.location.Location
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.BuildConfig

class MarkApi(
    private var token: String? = null,
    baseUrl: String = System.getProperty("mark.api.base.url") ?: BuildConfig.MARK_API_BASE_URL,
    e2eMode: Boolean = false,
) {
    private val base = baseUrl.ensureTrailingSlash()
    /**
     * One client is shared by every request. The connect timeout is 20 seconds and the read
     * timeout is 30; hitting either raises an IOException, which the request methods turn into
     * ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    init {
        val uri = URI(base)
        require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()) { "Invalid MARK API base URL" }
        require(!e2eMode || !uri.host.equals("ride-service.example", ignoreCase = true)) {
            "MARK E2E refuses to use the production API"
        }
    }

    fun login(phone: String, password: String): JSONObject =
        call("auth/login/", "POST", JSONObject().put("phone", phone).put("password", password))

    fun register(phone: String, email: String, password: String): JSONObject =
        call(
            "auth/register/",
            "POST",
            JSONObject().put("phone", phone).put("email", email).put("password", password),
        )

    fun recoverStart(phone: String, email: String): JSONObject =
        call("auth/recover/", "POST", JSONObject().put("phone", phone).put("email", email))

    fun recoverVerify(token: String, code: String): JSONObject =
        call("auth/recover/code/", "POST", JSONObject().put("token", token).put("code", code))

    fun recoverComplete(grant: String, password: String, password2: String): JSONObject =
        call(
            "auth/recover/password/",
            "POST",
            JSONObject().put("grant", grant).put("password", password).put("password2", password2),
        )

    fun me(): JSONObject = call("me/")

    fun accountTrips(): JSONObject = call("account/trips/")

    fun accountSettings(): JSONObject = call("account/settings/")

    fun driverVehicle(): JSONObject = call("driver/vehicle/")

    fun submitDriverVehicle(model: String, plate: String, year: String): JSONObject =
        call(
            "driver/vehicle/",
            "POST",
            JSONObject().put("make_model", model).put("plate", plate).put("model_year", year),
        )

    fun updateAccountSettings(
        name: String,
        email: String,
        mapCarSkin: String,
        password: String = "",
        password2: String = "",
    ): JSONObject {
        val body = JSONObject().put("name", name).put("email", email).put("map_car_skin", mapCarSkin)
        // Password fields are sent only when a new password is given; password2 is then sent as it
        // stands, even if blank.
        if (password.isNotBlank()) body.put("new_password", password).put("new_password2", password2)
        return call("account/settings/", "POST", body)
    }

    /**
     * Adds the order query only for a non-empty orderId; otherwise the plain support endpoint is
     * fetched.
     */
    fun accountSupport(orderId: String = ""): JSONObject =
        call("account/support/" + if (orderId.isEmpty()) "" else "?order=$orderId")

    fun sendSupport(message: String, category: String, orderId: String = ""): JSONObject =
        call(
            "account/support/",
            "POST",
            JSONObject().put("message", message).put("category", category).apply {
                // The order key is left out entirely for a blank or whitespace-only orderId,
                // rather than being sent empty.
                if (orderId.isNotBlank()) put("order", orderId)
            },
        )

    fun infoIndex(): JSONObject = call("info/")

    fun infoPage(slug: String): JSONObject = call("info/$slug/")

    /**
     * URLEncoder uses form encoding, so a space in the district becomes "+".
     */
    fun tariffs(district: String = "udorsky"): JSONObject =
        call("info/tariffs/?district=${URLEncoder.encode(district, Charsets.UTF_8.name())}")

    fun districts(): JSONObject = call("geography/districts/")

    /**
     * Query and district are URL-encoded; for example, "Mark 1" is sent as "q=Mark+1". Scope is
     * "district" only when restrictToDistrict is true. Coordinates are appended only when both are
     * non-null, so a lone latitude is dropped.
     */
    fun searchPlaces(
        query: String,
        district: String = "udorsky",
        restrictToDistrict: Boolean = false,
        latitude: Double? = null,
        longitude: Double? = null,
    ): JSONObject =
        call(
            "places/search/?q=${URLEncoder.encode(query, Charsets.UTF_8.name())}&district=${URLEncoder.encode(district, Charsets.UTF_8.name())}&scope=${if (restrictToDistrict) "district" else "all"}${if (latitude != null && longitude != null) "&latitude=$latitude&longitude=$longitude" else ""}",
        )

    /**
     * Expects the place to carry "latitude", "longitude" and "label"; getDouble and getString
     * throw JSONException before any request is sent if one is missing.
     */
    fun previewDestination(orderId: String, place: JSONObject): JSONObject =
        call(
            "orders/$orderId/destination/preview/",
            "POST",
            JSONObject()
                .put("destination_lat", place.getDouble("latitude"))
                .put("destination_lon", place.getDouble("longitude"))
                .put("destination_label", place.getString("label")),
        )

    /**
     * Takes the response of previewDestination and echoes back both of its quote ids, so a preview
     * must come first.
     */
    fun changeDestination(orderId: String, preview: JSONObject): JSONObject =
        call(
            "orders/$orderId/destination/",
            "POST",
            JSONObject()
                .put("quote_id", preview.getString("quote_id"))
                .put("expected_quote_id", preview.getString("expected_quote_id")),
        )

    /**
     * A null place produces the body {"remove": true}, which asks for the stop to be removed
     * instead of set.
     */
    fun previewStop(orderId: String, place: JSONObject?): JSONObject =
        call(
            "orders/$orderId/stop/preview/",
            "POST",
            place?.let {
                JSONObject()
                    .put("label", it.getString("label"))
                    .put("latitude", it.getDouble("latitude"))
                    .put("longitude", it.getDouble("longitude"))
            } ?: JSONObject().put("remove", true),
        )

    /**
     * Confirms a stop change with the quote ids from a previewStop response, mirroring
     * changeDestination.
     */
    fun changeStop(orderId: String, preview: JSONObject): JSONObject =
        call(
            "orders/$orderId/stop/",
            "POST",
            JSONObject()
                .put("quote_id", preview.getString("quote_id"))
                .put("expected_quote_id", preview.getString("expected_quote_id")),
        )

    fun snapPlace(lat: Double, lon: Double, district: String = "udorsky"): JSONObject =
        call(
            "places/snap/",
            "POST",
            JSONObject().put("latitude", lat).put("longitude", lon).put("district", district),
        )

    /**
     * The bounds and zoom go into the query as Kotlin's default number strings; only the district
     * is URL-encoded.
     */
    fun placesViewport(
        south: Double,
        west: Double,
        north: Double,
        east: Double,
        zoom: Int = 16,
        district: String = "udorsky",
    ): JSONObject =
        call(
            "places/viewport/" +
                "?south=$south&west=$west&north=$north&east=$east&zoom=$zoom" +
                "&district=${URLEncoder.encode(district, Charsets.UTF_8.name())}",
        )

    // The cars feed is served from the site root rather than the API base.
    fun availableCars(): JSONObject {
        // Sends the same Accept, platform and Authorization headers as call, as a GET without a
        // body.
        val request = Request.Builder().url(siteRoot() + "cars/").apply {
            header("Accept", "application/json")
            header("X-Mark-Platform", "android")
            token?.let { header("Authorization", "Token $it") }
        }.build()
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A blank body becomes an empty object, so a failing status with no body still
                // yields a message built from the status code.
                val result = if (body.isBlank()) JSONObject() else JSONObject(body)
                if (!response.isSuccessful) {
                    throw ApiException(result.optString("error", "Ошибка ${response.code}"))
                }
                return result
            }
        } catch (error: IOException) {
            // Connection failures and timeouts are replaced by one fixed user-facing message, and
            // the IOException detail is dropped.
            throw ApiException("Не удалось связаться с MARK. Проверьте интернет и повторите вход.")
        }
    }

    fun switchRole(role: String): JSONObject =
        call("me/role/", "POST", JSONObject().put("role", role))

    fun quotePoints(
        oLat: Double,
        oLon: Double,
        dLat: Double,
        dLon: Double,
        oLabel: String,
        dLabel: String,
        routeStops: JSONArray = JSONArray(),
        carClass: String = "ECONOMY",
    ): JSONObject =
        call(
            "quotes/points/", "POST",
            JSONObject().put("origin_lat", oLat).put("origin_lon", oLon)
                .put("destination_lat", dLat).put("destination_lon", dLon)
                .put("origin_label", oLabel).put("destination_label", dLabel)
                .put("route_stops", routeStops).put("car_class", carClass),
        )

    /**
     * Any payment method other than "DRIVER_TRANSFER" is sent as "CASH"; for example, "CARD"
     * becomes "CASH". The platform is always "android".
     */
    fun createOrder(quoteId: String, paymentMethod: String = "CASH", comment: String = ""): JSONObject =
        call(
            "orders/create/",
            "POST",
            JSONObject()
                .put("quote_id", quoteId)
                .put("platform", "android")
                .put("payment_method", if (paymentMethod == "DRIVER_TRANSFER") "DRIVER_TRANSFER" else "CASH")
                .put("pickup_comment", comment),
        )

    fun savePayment(method: String): JSONObject =
        call(
            "account/payment/",
            "POST",
            JSONObject().put("payment", if (method == "DRIVER_TRANSFER") "DRIVER_TRANSFER" else "CASH"),
        )

    /**
     * Sends a fixed confirmation word along with the request.
     */
    fun deleteAccount(): JSONObject =
        call("account/delete/", "POST", JSONObject().put("confirm", "УДАЛИТЬ"))

    fun activeOrder(): JSONObject = call("orders/active/")
    fun activeOrders(): JSONObject = call("orders/active-list/")
    /**
     * Without a cursor it asks for only the latest notification; with one, for example after=42,
     * it asks for those after it.
     */
    fun notifications(after: Int? = null): JSONObject =
        call("notifications/?" + if (after == null) "latest=1" else "after=$after")
    fun orderLive(id: String): JSONObject = call("orders/$id/live/")
    fun cancelOrder(id: String, reason: String = ""): JSONObject =
        call("orders/$id/cancel/", "POST", JSONObject().put("reason", reason))

    /**
     * The score is clamped to the range 1 to 5, so 0 is sent as 1 and 7 as 5.
     */
    fun rateOrder(id: String, score: Int): JSONObject =
        call("orders/$id/rate/", "POST", JSONObject().put("score", score.coerceIn(1, 5)))

    fun orderTicket(id: String, message: String): JSONObject =
        call("orders/$id/ticket/", "POST", JSONObject().put("message", message))

    fun shareOrder(id: String): JSONObject = call("orders/$id/share/", "POST", JSONObject())

    /**
     * Uses the same narrowing to DRIVER_TRANSFER or CASH as createOrder and savePayment.
     */
    fun updateOrderPayment(id: String, method: String): JSONObject =
        call(
            "orders/$id/payment/", "POST",
            JSONObject().put("payment_method", if (method == "DRIVER_TRANSFER") "DRIVER_TRANSFER" else "CASH"),
        )

    fun driverOnline(lat: Double, lon: Double): JSONObject =
        call("driver/online/", "POST", JSONObject().put("latitude", lat).put("longitude", lon))

    fun driverOffline(): JSONObject = call("driver/offline/", "POST", JSONObject())

    /**
     * Accuracy is raised to at least 1, so a reported 0.0 is sent as 1.0. The fix time is sent as
     * an ISO-8601 UTC string, and speed and heading are included only when the Location reports
     * them.
     */
    fun driverPing(location: Location): JSONObject {
        val body = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.coerceAtLeast(1f))
            .put("recorded_at", Instant.ofEpochMilli(location.time).toString())
        if (location.hasSpeed()) body.put("speed_mps", location.speed)
        if (location.hasBearing()) body.put("heading", location.bearing)
        return call("driver/ping/", "POST", body)
    }

    fun driverLive(): JSONObject = call("driver/live/")
    fun driverStatistics(): JSONObject = call("driver/statistics/")
    fun acceptOffer(id: Int): JSONObject = call("offers/$id/accept/", "POST", JSONObject())
    fun declineOffer(id: Int): JSONObject = call("offers/$id/decline/", "POST", JSONObject())
    /**
     * The step name becomes a path segment as given, so this one method covers every trip
     * transition endpoint.
     */
    fun tripStep(orderId: String, step: String): JSONObject =
        call("orders/$orderId/$step/", "POST", JSONObject())

    /**
     * Returns the site root of base with a trailing slash; availableCars builds its URL from it
     * instead of from base.
     */
    private fun siteRoot(): String {
        val origin = URI(base).resolve("/").toString()
        return if (origin.endsWith("/")) origin else "$origin/"
    }

    fun registerDevice(platform: String, deviceToken: String): JSONObject =
        call(
            "devices/",
            "POST",
            JSONObject().put("platform", platform).put("token", deviceToken),
        )

    /**
     * Same payload as registerDevice, but sent with DELETE and a JSON body.
     */
    fun unregisterDevice(platform: String, deviceToken: String): JSONObject =
        call(
            "devices/",
            "DELETE",
            JSONObject().put("platform", platform).put("token", deviceToken),
        )

    /**
     * Central request path for every endpoint except availableCars. Leading slashes are trimmed
     * from the path so joining it to base never doubles the slash.
     */
    private fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(base + path.trimStart('/')).apply {
            header("Accept", "application/json")
            header("X-Mark-Platform", "android")
            token?.let { header("Authorization", "Token $it") }
            // A JSON body is attached under the given method. If there is no body and the method
            // is not GET, "{}" is sent, because OkHttp will not build a POST without a body; a GET
            // with no body keeps the builder's default.
            if (body != null) {
                method(method, body.toString().toRequestBody(jsonType))
                header("Content-Type", "application/json")
            } else if (method != "GET") method(method, "{}".toRequestBody(jsonType))
        }.build()
        try {
            client.newCall(request).execute().use { response ->
                val result = response.body?.string().orEmpty().takeIf { it.isNotBlank() }?.let(::JSONObject)
                    ?: JSONObject()
                // A failing status uses the server's "error" field when present; otherwise the
                // message includes the status code, such as 404. A non-blank body that is not JSON
                // makes the JSONObject constructor throw, and that error is not caught here.
                if (!response.isSuccessful) throw ApiException(result.optString("error", "Ошибка ${response.code}"))
                return result
            }
        } catch (error: IOException) {
            throw ApiException("Не удалось связаться с MARK. Проверьте интернет и повторите вход.")
        }
    }

    /**
     * Affects only requests built after this call; passing null drops the Authorization header.
     */
    fun setToken(value: String?) { token = value }

    companion object {
        /**
         * A missing "roles" key yields an empty list rather than an exception.
         */
        fun rolesOf(obj: JSONObject): List<String> {
            val array = obj.optJSONArray("roles") ?: JSONArray()
            return (0 until array.length()).map { array.getString(it) }
        }

        /**
         * Appends "/" only when it is missing; for example, "a/v1" becomes "a/v1/" and "a/v1/" is
         * left unchanged.
         */
        private fun String.ensureTrailingSlash(): String = if (endsWith('/')) this else "$this/"
    }
}
