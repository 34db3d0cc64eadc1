// Stand-in for the ride service that network/MarkApi.kt calls (https://ride-service.example/api/v1/),
// which can't be reached here: a small in-memory server on 127.0.0.1 for tests and the local start.
// This file: the in-memory state and everything the endpoints do with it. RideService holds the
// lock around every call, so nothing here synchronizes by itself.
package ridestub

import java.security.SecureRandom
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal class RideState(seed: JSONObject, private val publicUrl: () -> String) {
    val districts = LinkedHashMap<String, District>()
    val tariffs = HashMap<String, List<Tariff>>()
    val places = ArrayList<Place>()
    val info = ArrayList<JSONObject>()
    val accounts = LinkedHashMap<Int, Account>()
    val tokens = HashMap<String, Int>()
    val quotes = HashMap<String, Quote>()
    val orders = LinkedHashMap<String, Order>()
    val offers = LinkedHashMap<Int, Offer>()
    val messages = ArrayList<Message>()
    val notices = ArrayList<Notice>()
    val recoveries = HashMap<String, Recovery>()
    val grants = HashMap<String, Recovery>()
    val mails = ArrayList<RideService.Mail>()
    /** The service's share of each completed fare, in percent. */
    private val commissionPercent = seed.optInt("commission_percent")
    private val random = SecureRandom()
    private var nextAccount = 1
    private var nextQuote = 1
    private var nextOrder = 1001
    private var nextOffer = 1
    private var nextMessage = 1
    private var nextNotice = 1

    init {
        val ds = seed.optJSONArray("districts") ?: JSONArray()
        for (d in ds.objects()) {
            val c = d.optJSONObject("center") ?: JSONObject()
            val b = d.optJSONObject("bbox") ?: JSONObject()
            districts[d.str("code")] = District(
                d.str("code"), d.str("name"), c.optDouble("latitude"), c.optDouble("longitude"),
                b.optDouble("south"), b.optDouble("west"), b.optDouble("north"), b.optDouble("east"),
            )
        }
        val ts = seed.optJSONObject("tariffs") ?: JSONObject()
        val keys = ts.keys()
        while (keys.hasNext()) {
            val code = keys.next()
            tariffs[code] = (ts.optJSONArray(code) ?: JSONArray()).objects().map {
                Tariff(it.str("car_class"), it.str("title"), it.str("description"),
                    it.optInt("base_kopecks"), it.optInt("per_km_kopecks"), it.optInt("minimum_kopecks"))
            }
        }
        for (p in (seed.optJSONArray("places") ?: JSONArray()).objects()) {
            places.add(Place(p.optInt("place_id"), p.str("district"), p.str("label"), p.str("note"),
                p.str("kind"), p.str("icon"), p.optDouble("latitude"), p.optDouble("longitude")))
        }
        info.addAll((seed.optJSONArray("info") ?: JSONArray()).objects())
        for (a in (seed.optJSONArray("accounts") ?: JSONArray()).objects()) {
            val roles = (a.optJSONArray("roles") ?: JSONArray()).strings().toMutableList()
            val acc = Account(a.optInt("id"), a.str("phone"), a.str("email"), a.str("password"),
                a.str("display_name"), roles, a.str("role").ifBlank { roles.firstOrNull() ?: "PASSENGER" })
            acc.payment = a.str("preferred_payment").ifBlank { "CASH" }
            acc.skin = a.str("map_car_skin").ifBlank { "skin_08" }
            a.optJSONObject("vehicle")?.let {
                acc.vehicle = Vehicle(it.str("make_model"), it.str("plate"), it.str("model_year"),
                    it.str("car_class").ifBlank { "ECONOMY" }, it.str("status").ifBlank { "approved" })
            }
            accounts[acc.id] = acc
            nextAccount = maxOf(nextAccount, acc.id + 1)
        }
    }

    fun now() = System.currentTimeMillis()

    fun randomHex(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    fun accountOf(token: String?): Account? = token?.let { tokens[it] }?.let { accounts[it] }

    // ============================================================ auth and account

    fun normPhone(raw: String): String? {
        val d = raw.filter { it.isDigit() }
        return when {
            d.length == 11 && (d[0] == '7' || d[0] == '8') -> "+7" + d.substring(1)
            d.length == 10 && d[0] == '9' -> "+7$d"
            else -> null
        }
    }

    private fun validEmail(e: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)

    private fun byEmail(e: String) = accounts.values.firstOrNull { it.email.isNotBlank() && it.email.equals(e, true) }

    private fun byPhone(p: String) = normPhone(p)?.let { n -> accounts.values.firstOrNull { it.phone == n } }

    /** Finds an account by a phone number or an e-mail address, whichever the text is. */
    fun byLogin(login: String): Account? = if ('@' in login) byEmail(login.trim()) else byPhone(login)

    private fun checkPassword(p: String, p2: String) {
        if (p.length < 8) fail(400, "Пароль должен быть не короче 8 символов")
        if (p != p2) fail(400, "Пароли не совпадают")
    }

    fun meJson(a: Account) = obj(
        "id" to a.id, "phone" to a.phone, "email" to a.email, "display_name" to a.name, "name" to a.name,
        "role" to a.role, "roles" to arr(a.roles),
    )

    private fun authJson(a: Account): JSONObject {
        val token = randomHex(20)
        tokens[token] = a.id
        return meJson(a).put("token", token)
    }

    fun register(b: JSONObject): JSONObject {
        val phone = normPhone(b.str("phone")) ?: fail(400, "Укажите телефон в формате +7 999 000-00-00")
        val email = b.str("email")
        val password = b.optString("password", "")
        if (email.isNotBlank() && !validEmail(email)) fail(400, "Некорректный адрес почты")
        if (byPhone(phone) != null) fail(400, "Этот телефон уже зарегистрирован")
        if (email.isNotBlank() && byEmail(email) != null) fail(400, "Эта почта уже зарегистрирована")
        if (password.length < 8) fail(400, "Пароль должен быть не короче 8 символов")
        val name = b.str("display_name").ifBlank { b.str("name") }
        val a = Account(nextAccount++, phone, email, password, name, mutableListOf("PASSENGER"), "PASSENGER")
        accounts[a.id] = a
        return authJson(a)
    }

    fun login(b: JSONObject): JSONObject {
        val login = b.str("phone").ifBlank { b.str("email") }
        val password = b.optString("password", "")
        if (login.isBlank() || password.isEmpty()) fail(400, "Введите телефон и пароль")
        val a = byLogin(login)
        if (a == null || a.password != password) fail(400, "Неверный телефон или пароль")
        return authJson(a)
    }

    fun recoverStart(b: JSONObject): JSONObject {
        val phone = b.str("phone")
        val email = b.str("email")
        if (phone.isBlank() && email.isBlank()) fail(400, "Укажите телефон или почту")
        val byP = if (phone.isNotBlank()) byPhone(phone) else null
        val byE = if (email.isNotBlank()) byEmail(email) else null
        val a = when {
            phone.isNotBlank() && email.isNotBlank() -> byP?.takeIf { it === byE }
            phone.isNotBlank() -> byP
            else -> byE
        } ?: fail(400, "Аккаунт с такими данными не найден")
        val code = "%06d".format(random.nextInt(1_000_000))
        val token = randomHex(16)
        recoveries[token] = Recovery(a.id, code, now())
        val to = a.email.ifBlank { a.phone }
        val mail = RideService.Mail(to, "MARK: код для восстановления пароля",
            "Ваш код для восстановления пароля: $code. Код действует 5 минут.", code)
        mails.add(mail)
        println("[ride-service] mail to $to: ${mail.subject} — $code")
        return obj("token" to token, "sent_to" to to)
    }

    fun recoverVerify(b: JSONObject): JSONObject {
        val token = b.str("token")
        val rec = recoveries[token]?.takeIf { now() - it.createdAt < 5 * 60_000 && it.attempts < 5 }
            ?: fail(400, "Запрос на восстановление устарел — начните заново")
        if (b.str("code") != rec.code) {
            rec.attempts++
            fail(400, "Неверный код")
        }
        recoveries.remove(token)
        val grant = randomHex(16)
        grants[grant] = rec
        return obj("grant" to grant)
    }

    fun recoverComplete(b: JSONObject): JSONObject {
        val grant = b.str("grant")
        val rec = grants[grant]?.takeIf { now() - it.createdAt < 30 * 60_000 }
            ?: fail(400, "Разрешение на смену пароля устарело — начните заново")
        val a = accounts[rec.accountId] ?: fail(400, "Аккаунт не найден")
        checkPassword(b.optString("password", ""), b.optString("password2", ""))
        a.password = b.optString("password", "")
        grants.remove(grant)
        tokens.values.removeAll { it == a.id } // every old session ends with the old password
        return obj("ok" to true)
    }

    fun switchRole(a: Account, b: JSONObject): JSONObject {
        val role = b.str("role").uppercase()
        if (role !in a.roles) fail(400, "У аккаунта нет роли $role")
        a.role = role
        return meJson(a)
    }

    fun settingsJson(a: Account) = obj(
        "name" to a.name, "display_name" to a.name, "email" to a.email, "phone" to a.phone,
        "map_car_skin" to a.skin, "preferred_payment" to a.payment, "role" to a.role, "roles" to arr(a.roles),
    )

    fun updateSettings(a: Account, b: JSONObject): JSONObject {
        val name = if (b.has("name")) b.str("name") else a.name
        val email = if (b.has("email")) b.str("email") else a.email
        if (name.isBlank()) fail(400, "Укажите имя")
        if (name.length > 60) fail(400, "Имя слишком длинное")
        if (email.isNotBlank() && !validEmail(email)) fail(400, "Некорректный адрес почты")
        if (email.isNotBlank() && byEmail(email).let { it != null && it !== a }) fail(400, "Эта почта уже занята")
        val newPassword = if (b.has("new_password")) b.optString("new_password", "") else null
        if (newPassword != null) checkPassword(newPassword, b.optString("new_password2", ""))
        a.name = name
        a.email = email
        b.str("map_car_skin").takeIf { it.isNotBlank() }?.let { a.skin = it }
        if (newPassword != null) a.password = newPassword
        return settingsJson(a)
    }

    fun savePayment(a: Account, b: JSONObject): JSONObject {
        val method = b.str("payment").uppercase()
        if (method !in PAYMENT_METHODS) fail(400, "Неизвестный способ оплаты")
        a.payment = method
        return obj("preferred_payment" to method, "payment" to method)
    }

    fun deleteAccount(a: Account, b: JSONObject): JSONObject {
        if (b.str("confirm") != "УДАЛИТЬ") fail(400, "Для удаления аккаунта введите УДАЛИТЬ")
        if (orders.values.any { !it.finished && (it.passengerId == a.id || it.driverId == a.id) }) {
            fail(400, "Сначала завершите или отмените активную поездку")
        }
        offers.values.filter { it.driverId == a.id && it.state == "PENDING" }.forEach { it.state = "WITHDRAWN" }
        accounts.remove(a.id)
        tokens.values.removeAll { it == a.id }
        return obj("ok" to true, "deleted" to true)
    }

    fun addDevice(a: Account, b: JSONObject): JSONObject {
        val platform = b.str("platform").ifBlank { "android" }
        val token = b.str("token").ifBlank { fail(400, "Нет токена устройства") }
        accounts.values.forEach { acc -> acc.devices.removeAll { it.second == token } }
        a.devices.add(platform to token)
        return obj("ok" to true, "devices" to a.devices.size)
    }

    fun removeDevice(a: Account, b: JSONObject): JSONObject {
        val platform = b.str("platform").ifBlank { "android" }
        val removed = a.devices.removeAll { it.first == platform && it.second == b.str("token") }
        return obj("ok" to true, "removed" to removed)
    }

    // ============================================================ places, districts, info

    private fun norm(s: String) = s.lowercase().replace('ё', 'е')

    private fun districtParam(code: String): String? {
        if (code.isBlank()) return null
        if (code !in districts) fail(400, "Неизвестный район: $code")
        return code
    }

    /** place_id is only given to organizations: the app takes its presence as "this is an organization". */
    private fun placeJson(p: Place, fromLat: Double? = null, fromLon: Double? = null): JSONObject {
        val o = obj("label" to p.label, "note" to p.note, "latitude" to p.lat, "longitude" to p.lon,
            "kind" to p.kind, "icon" to p.icon, "district" to p.district)
        if (p.kind == "organization") o.put("place_id", p.id)
        if (fromLat != null && fromLon != null) o.put("distance_m", distanceM(fromLat, fromLon, p.lat, p.lon).toInt())
        return o
    }

    fun searchPlaces(q: Map<String, String>): JSONObject {
        val words = norm(q["q"].orEmpty()).split(Regex("[\\s,.]+")).filter { it.isNotBlank() }
        val district = districtParam(q["district"].orEmpty())
        val lat = q["latitude"]?.toDoubleOrNull()?.takeIf { it.isFinite() }
        val lon = q["longitude"]?.toDoubleOrNull()?.takeIf { it.isFinite() }
        if (words.isEmpty()) return obj("places" to JSONArray())
        var hits = places.filter { p ->
            (q["scope"] != "district" || district == null || p.district == district) &&
                norm(p.label + " " + p.note).let { text -> words.all { it in text } }
        }
        hits = if (lat != null && lon != null) {
            hits.sortedBy { distanceM(lat, lon, it.lat, it.lon) }
        } else {
            hits.sortedWith(compareBy({ it.district != district }, { !norm(it.label).startsWith(words[0]) }, { it.label }))
        }
        return obj("places" to arr(hits.take(20).map { placeJson(it, lat, lon) }))
    }

    fun snap(b: JSONObject): JSONObject {
        val lat = b.lat("latitude")
        val lon = b.lon("longitude")
        val district = districtParam(b.str("district"))
        val near = places.filter { district == null || it.district == district }
            .minByOrNull { distanceM(lat, lon, it.lat, it.lon) }
        if (near == null || distanceM(lat, lon, near.lat, near.lon) > 5000) fail(400, "Рядом нет дороги")
        return placeJson(near, lat, lon)
    }

    fun viewport(q: Map<String, String>): JSONObject {
        val s = q["south"]?.toDoubleOrNull()
        val w = q["west"]?.toDoubleOrNull()
        val n = q["north"]?.toDoubleOrNull()
        val e = q["east"]?.toDoubleOrNull()
        if (s == null || w == null || n == null || e == null || s >= n || w >= e) fail(400, "Некорректная область карты")
        val district = districtParam(q["district"].orEmpty())
        val hits = places.filter {
            it.kind == "organization" && (district == null || it.district == district) &&
                it.lat in s..n && it.lon in w..e
        }
        return obj("places" to arr(hits.take(200).map { placeJson(it) }))
    }

    fun districtsJson() = obj("districts" to arr(districts.values.map { d ->
        obj("code" to d.code, "name" to d.name, "latitude" to d.lat, "longitude" to d.lon,
            "center" to obj("latitude" to d.lat, "longitude" to d.lon),
            "bbox" to obj("south" to d.south, "west" to d.west, "north" to d.north, "east" to d.east))
    }))

    fun infoIndex() = obj("items" to arr(info.map { obj("slug" to it.str("slug"), "title" to it.str("title"), "subtitle" to it.str("subtitle")) }))

    fun infoPage(slug: String): JSONObject {
        val page = info.firstOrNull { it.str("slug") == slug && it.has("body") } ?: fail(404, "Страница не найдена")
        return obj("slug" to slug, "title" to page.str("title"), "subtitle" to page.str("subtitle"), "body" to page.str("body"))
    }

    fun tariffsJson(code: String): JSONObject {
        val d = districts[code] ?: fail(404, "Нет тарифов для района $code")
        val list = tariffs[code].orEmpty()
        return obj("district" to code, "name" to d.name, "title" to "Тарифы · ${d.name}", "currency" to "RUB",
            "classes" to arr(list.map {
                obj("car_class" to it.carClass, "title" to it.title, "description" to it.description,
                    "base_fare_kopecks" to it.base, "per_km_kopecks" to it.perKm, "minimum_kopecks" to it.minimum,
                    "base_fare" to rub(it.base), "per_km" to rub(it.perKm) + "/км", "minimum" to rub(it.minimum))
            }))
    }

    // ============================================================ quotes

    private fun nearestDistrict(lat: Double, lon: Double): District {
        val d = districts.values.minByOrNull { distanceM(lat, lon, it.lat, it.lon) } ?: fail(500, "Нет районов")
        if (distanceM(lat, lon, d.lat, d.lon) > 300_000) fail(400, "Сюда MARK пока не ездит")
        return d
    }

    private fun isBusy(d: Account) = orders.values.any { it.driverId == d.id && it.status in DRIVER_STATUSES }

    private fun hasPendingOffer(d: Account) = offers.values.any { it.driverId == d.id && it.state == "PENDING" }

    /** Online drivers free to take an order of the class: approved car of that class or better, no order, no offer. */
    private fun freeDrivers(carClass: String) = accounts.values.filter { d ->
        val v = d.vehicle
        d.online && "DRIVER" in d.roles && v != null && v.status == "approved" &&
            CAR_CLASSES.indexOf(v.carClass) >= CAR_CLASSES.indexOf(carClass) && !isBusy(d) && !hasPendingOffer(d)
    }

    fun makeQuote(
        ownerId: Int?, origin: Point, stops: List<Point>, destination: Point, carClass: String,
        orderId: String? = null, change: String = "",
    ): Quote {
        val district = nearestDistrict(origin.lat, origin.lon)
        if (stops.isEmpty() && distanceM(origin.lat, origin.lon, destination.lat, destination.lon) < 30) {
            fail(400, "Точки отправления и назначения совпадают")
        }
        val route = polyline((listOf(origin) + stops + destination).map { doubleArrayOf(it.lat, it.lon) })
        val km = lengthM(route) / 1000
        val fares = tariffs[district.code].orEmpty().associate { it.carClass to it.fare(km) }
        if (carClass !in fares) fail(400, "Класс $carClass недоступен в этом районе")
        val q = Quote("q${nextQuote++}-${randomHex(3)}", ownerId, district.code, origin, stops, destination,
            carClass, route, km, fares, now(), orderId, change)
        quotes[q.id] = q
        return q
    }

    private fun stopsFrom(b: JSONObject): List<Point> {
        val list = (b.optJSONArray("route_stops") ?: JSONArray()).let { a ->
            (0 until a.length()).map { a.optJSONObject(it) ?: fail(400, "Некорректная остановка") }
        }
        if (list.size > 3) fail(400, "Не больше трёх остановок")
        return list.map { Point(it.str("label").ifBlank { "Остановка" }, it.lat("latitude"), it.lon("longitude")) }
    }

    fun quoteJson(q: Quote) = obj(
        "id" to q.id, "car_class" to q.carClass, "fare_kopecks" to q.fare, "fare" to rub(q.fare),
        "class_fares" to JSONObject().also { o -> q.fares.forEach { (k, v) -> o.put(k, v) } },
        "class_availability" to JSONObject().also { o -> q.fares.keys.forEach { o.put(it, freeDrivers(it).isNotEmpty()) } },
        "distance_km" to round1(q.km), "duration_min" to minutesFor(q.km * 1000), "district" to q.district,
        "route" to lineJson(q.route), "route_stops" to arr((q.stops + q.destination).map { pointJson(it) }),
        "origin" to pointJson(q.origin), "destination" to pointJson(q.destination),
        "origin_label" to q.origin.label, "destination_label" to q.destination.label,
    )

    fun quotePoints(a: Account?, b: JSONObject): JSONObject {
        val carClass = b.str("car_class").ifBlank { "ECONOMY" }.uppercase()
        if (carClass !in CAR_CLASSES) fail(400, "Неизвестный класс машины: $carClass")
        val origin = Point(b.str("origin_label").ifBlank { "Точка на карте" }, b.lat("origin_lat"), b.lon("origin_lon"))
        val dest = Point(b.str("destination_label").ifBlank { "Точка на карте" }, b.lat("destination_lat"), b.lon("destination_lon"))
        // The app sends every point after the origin, so its last route stop is the destination
        // itself; the quote keeps only the stops before it and echoes the whole chain back.
        val stops = stopsFrom(b).let { s ->
            if (s.isNotEmpty() && distanceM(s.last().lat, s.last().lon, dest.lat, dest.lon) <= 25) s.dropLast(1) else s
        }
        return quoteJson(makeQuote(a?.id, origin, stops, dest, carClass))
    }

    // ============================================================ orders: dispatch

    private fun notify(userId: Int?, title: String, body: String, orderId: String?) {
        if (userId == null) return
        notices.add(Notice(nextNotice++, userId, title, body, orderId, now()))
    }

    /** Offers every searching order without a pending offer to the nearest free driver who hasn't refused it. */
    fun dispatch() {
        for (o in orders.values.filter { it.status == "SEARCHING" }) {
            if (offers.values.any { it.orderId == o.id && it.state == "PENDING" }) continue
            val pick = o.quote.origin
            val d = freeDrivers(o.quote.carClass).filter { it.id !in o.declinedBy }
                .minByOrNull { if (it.lat == null) Double.MAX_VALUE else distanceM(it.lat!!, it.lon!!, pick.lat, pick.lon) }
                ?: continue
            val offer = Offer(nextOffer++, o.id, d.id, now())
            offers[offer.id] = offer
            notify(d.id, "Новый заказ", "${pick.label} → ${o.quote.destination.label}, ${rub(o.quote.fare)}", o.id)
        }
    }

    /** Time-driven changes, run before each request: offers expire, long searches end without a driver. */
    fun sweep() {
        val t = now()
        for (of in offers.values.filter { it.state == "PENDING" && t - it.createdAt > OFFER_TTL_MS }) {
            of.state = "EXPIRED"
            orders[of.orderId]?.declinedBy?.add(of.driverId)
        }
        for (o in orders.values.filter { it.status == "SEARCHING" && t - it.createdAt > SEARCH_TTL_MS }) {
            o.status = "NO_DRIVER"
            o.finishedAt = t
            offers.values.filter { it.orderId == o.id && it.state == "PENDING" }.forEach { it.state = "WITHDRAWN" }
            notify(o.passengerId, "Машина не найдена", "Свободных машин рядом нет. Попробуйте ещё раз.", o.id)
        }
        dispatch()
    }

    // ============================================================ orders: views

    private fun viaIndex(o: Order) = minOf(o.stopsReached, o.quote.stops.size - 1)

    fun orderJson(o: Order, forDriver: Boolean = false): JSONObject {
        val q = o.quote
        val via = q.stops.getOrNull(viaIndex(o))
        val j = obj(
            "id" to o.id, "status" to o.status, "status_label" to STATUS_LABELS[o.status],
            "fare_kopecks" to q.fare, "fare" to rub(q.fare), "car_class" to q.carClass,
            "pickup" to q.origin.label, "destination" to q.destination.label,
            "payment_method" to o.payment, "payment" to PAYMENT_METHODS[o.payment], "pickup_comment" to o.comment,
            "pickup_latitude" to round6(q.origin.lat), "pickup_longitude" to round6(q.origin.lon),
            "destination_latitude" to round6(q.destination.lat), "destination_longitude" to round6(q.destination.lon),
            "via" to via?.let { pointJson(it) }, "via_reached" to (via != null && o.stopsReached > viaIndex(o)),
            "route_stops" to arr(q.stops.mapIndexed { i, p -> pointJson(p).put("reached", i < o.stopsReached) }),
            "route_stop_index" to maxOf(0, viaIndex(o)), "distance_km" to round1(q.km), "district" to q.district,
            "quote_id" to q.id, "created_at" to iso(o.createdAt), "route" to lineJson(q.route),
        )
        if (forDriver) accounts[o.passengerId]?.let {
            j.put("passenger", obj("name" to it.name.ifBlank { "Пассажир" }, "phone" to it.phone))
            j.put("passenger_name", it.name.ifBlank { "Пассажир" }).put("passenger_phone", it.phone)
        }
        return j
    }

    private fun phaseOf(status: String) = when (status) {
        "SEARCHING", "OFFERED" -> "search"
        "ASSIGNED", "DRIVER_ARRIVING" -> "pickup"
        "DRIVER_ARRIVED" -> "arrived"
        "IN_PROGRESS" -> "trip"
        "COMPLETED" -> "done"
        else -> "cancelled"
    }

    /** The passenger's live view of the order (also shown to its driver and through a share link). */
    fun liveJson(o: Order): JSONObject {
        val q = o.quote
        val phase = phaseOf(o.status)
        val d = o.driverId?.let { accounts[it] }
        val dLat = d?.lat
        val dLon = d?.lon
        val hasCar = d != null && dLat != null && dLon != null && o.status in DRIVER_STATUSES
        val pickup = doubleArrayOf(q.origin.lat, q.origin.lon)
        var approach: JSONObject? = null
        var minutes = 0
        var target = pickup
        when (phase) {
            "pickup" -> if (hasCar) {
                val line = polyline(listOf(doubleArrayOf(dLat, dLon), pickup))
                val m = lengthM(line)
                approach = obj("meters" to m.toInt(), "line" to lineJson(line))
                minutes = minutesFor(m)
            } else minutes = 5
            "arrived" -> approach = obj("meters" to 0, "line" to lineJson(listOf(pickup, doubleArrayOf(pickup[0] + 1e-6, pickup[1] + 1e-6))))
            "trip" -> {
                val from = if (hasCar) doubleArrayOf(dLat, dLon) else pickup
                val rest = q.stops.drop(o.stopsReached).map { doubleArrayOf(it.lat, it.lon) } +
                    doubleArrayOf(q.destination.lat, q.destination.lon)
                target = rest.first()
                val line = polyline(listOf(from) + rest)
                val m = lengthM(line)
                approach = obj("meters" to m.toInt(), "line" to lineJson(line))
                minutes = minutesFor(m)
            }
        }
        val nextStop = q.stops.getOrNull(o.stopsReached)
        val (title, text) = when (phase) {
            "search" -> "Ищем машину" to "Подбираем ближайшего водителя…"
            "pickup" -> "Через $minutes мин приедет" to "Водитель едет к вам по дороге."
            "arrived" -> "Водитель на месте" to "Можно садиться."
            "trip" -> "В пути ещё $minutes мин" to
                (if (nextStop != null) "Едем к остановке: ${nextStop.label}." else "До конца маршрута по дороге.")
            "done" -> "Поездка завершена" to "Спасибо, что выбрали MARK."
            else -> (if (o.status == "NO_DRIVER") "Машина не найдена" else "Заказ отменён") to "Можно оформить новую поездку."
        }
        val driver = if (d != null && o.status in DRIVER_STATUSES + "COMPLETED") obj(
            "name" to d.name.ifBlank { "Водитель" }, "phone" to d.phone,
            "car" to d.vehicle?.makeModel.orEmpty(), "plate" to d.vehicle?.plate.orEmpty(),
        ) else null
        val car = if (hasCar && phase != "done") obj(
            "latitude" to round6(dLat), "longitude" to round6(dLon),
            "heading" to (d.heading ?: bearingDeg(dLat, dLon, target[0], target[1])).let { Math.round(it * 100) / 100.0 },
            "speed_mps" to (d.speed ?: 0.0),
        ) else null
        return obj(
            "id" to o.id, "status" to o.status, "phase" to phase, "title" to title, "text" to text,
            "minutes" to minutes, "fare" to rub(q.fare), "fare_kopecks" to q.fare,
            "pickup" to q.origin.label, "destination" to q.destination.label,
            "payment" to PAYMENT_METHODS[o.payment], "pickup_comment" to o.comment,
            "driver" to driver, "car" to car, "approach" to approach, "route" to lineJson(q.route),
            "rating" to o.rating?.let { obj("score" to it) }, "order" to orderJson(o),
        )
    }

    /** What the driver's shift screen shows: shift state, the pending offer and the active order. */
    fun driverLive(a: Account): JSONObject {
        val o = orders.values.firstOrNull { it.driverId == a.id && it.status in DRIVER_STATUSES }
        val offer = offers.values.firstOrNull { it.driverId == a.id && it.state == "PENDING" }
        val live = o?.let { liveJson(it) }
        val presence = when {
            o != null -> "BUSY"
            a.online -> "ONLINE"
            else -> "OFFLINE"
        }
        val offerJson = offer?.let { of ->
            val oo = orders.getValue(of.orderId)
            val p = oo.quote.origin
            obj("id" to of.id, "order" to orderJson(oo, forDriver = true), "expires_at" to iso(of.createdAt + OFFER_TTL_MS),
                "fare" to rub(oo.quote.fare), "fare_kopecks" to oo.quote.fare,
                "pickup_distance_m" to if (a.lat != null) distanceM(a.lat!!, a.lon!!, p.lat, p.lon).toInt() else null)
        }
        val j = obj(
            "online" to a.online, "presence_status" to presence, "offer" to offerJson,
            "order" to o?.let { orderJson(it, forDriver = true) }, "status" to o?.status.orEmpty(),
            "approach" to live?.opt("approach"), "route" to (o?.let { lineJson(it.quote.route) } ?: JSONArray()),
            "position" to if (a.lat != null) obj("latitude" to a.lat, "longitude" to a.lon) else null,
            "vehicle" to a.vehicle?.let { vehicleJson(it) },
        )
        if (live != null) for (k in listOf("phase", "title", "text", "minutes")) j.put(k, live.opt(k))
        return j
    }

    // ============================================================ orders: passenger actions

    /** The order if the account is its passenger, its driver or the driver it is offered to; else 404. */
    fun visibleOrder(a: Account, id: String): Order {
        val o = orders[id]
        if (o == null || (o.passengerId != a.id && o.driverId != a.id &&
                offers.values.none { it.orderId == id && it.driverId == a.id && it.state == "PENDING" })) {
            fail(404, "Заказ не найден")
        }
        return o
    }

    private fun ownOrder(a: Account, id: String): Order {
        val o = visibleOrder(a, id)
        if (o.passengerId != a.id) fail(403, "Это может сделать только пассажир")
        return o
    }

    private fun openOrder(a: Account, id: String): Order {
        val o = ownOrder(a, id)
        if (o.finished) fail(400, "Заказ уже завершён")
        return o
    }

    fun createOrder(a: Account, b: JSONObject): JSONObject {
        if ("PASSENGER" !in a.roles) fail(403, "Заказывать поездки может только пассажир")
        val q = quotes[b.str("quote_id")]?.takeIf { it.orderId == null && (it.ownerId == null || it.ownerId == a.id) }
            ?: fail(400, "Расчёт цены не найден — постройте маршрут заново")
        if (now() - q.createdAt > QUOTE_TTL_MS) fail(400, "Цена устарела — постройте маршрут заново")
        if (orders.values.any { it.quote.id == q.id }) fail(400, "Заказ по этому расчёту уже создан")
        val payment = b.str("payment_method").ifBlank { a.payment }.uppercase()
        if (payment !in PAYMENT_METHODS) fail(400, "Неизвестный способ оплаты")
        if (orders.values.count { it.passengerId == a.id && !it.finished } >= 3) {
            fail(400, "Одновременно можно держать не больше трёх заказов")
        }
        val o = Order((nextOrder++).toString(), a.id, q, payment, b.str("pickup_comment"),
            b.str("platform").ifBlank { "android" }, now())
        orders[o.id] = o
        dispatch()
        return orderJson(o)
    }

    fun activeOrder(a: Account): JSONObject {
        val o = orders.values.lastOrNull { it.passengerId == a.id && !it.finished }
            ?: return obj("order" to null) // no "id" key: Android's optString would read a JSON null as "null"
        return obj("id" to o.id, "status" to o.status, "order" to orderJson(o))
    }

    fun activeList(a: Account) = obj("orders" to arr(
        orders.values.filter { it.passengerId == a.id && !it.finished }.reversed().map { o ->
            obj("id" to o.id, "status" to o.status, "status_label" to STATUS_LABELS[o.status],
                "capacity_class" to o.quote.carClass, "is_city_trip" to (o.quote.km <= 15.0),
                "origin_name" to o.quote.origin.label, "origin_address" to o.quote.origin.label,
                "destination_name" to o.quote.destination.label, "fare_amount" to o.quote.fare / 100.0,
                "estimated_distance_km" to round1(o.quote.km))
        }))

    fun cancel(a: Account, id: String, b: JSONObject): JSONObject {
        val o = visibleOrder(a, id)
        if (o.passengerId != a.id && o.driverId != a.id) fail(403, "Отменить заказ может пассажир или его водитель")
        if (o.finished) fail(400, "Заказ уже завершён")
        o.status = "CANCELLED"
        o.cancelReason = b.str("reason")
        o.finishedAt = now()
        offers.values.filter { it.orderId == o.id && it.state == "PENDING" }.forEach { it.state = "WITHDRAWN" }
        val other = if (a.id == o.passengerId) o.driverId else o.passengerId
        notify(other, "Заказ отменён", o.cancelReason.ifBlank { "Поездка отменена." }, o.id)
        dispatch()
        return liveJson(o)
    }

    fun rate(a: Account, id: String, b: JSONObject): JSONObject {
        val o = ownOrder(a, id)
        if (o.status != "COMPLETED") fail(400, "Оценить можно только завершённую поездку")
        if (o.rating != null) fail(400, "Поездка уже оценена")
        val score = b.num("score")?.toInt()?.takeIf { it in 1..5 } ?: fail(400, "Оценка должна быть от 1 до 5")
        o.rating = score
        return liveJson(o)
    }

    fun share(a: Account, id: String): JSONObject {
        val o = visibleOrder(a, id)
        val token = o.shareToken ?: randomHex(12).also { o.shareToken = it }
        return obj("url" to publicUrl() + "t/$token/", "token" to token)
    }

    fun shared(token: String): JSONObject =
        orders.values.firstOrNull { it.shareToken == token }?.let { liveJson(it) } ?: fail(404, "Ссылка не найдена")

    fun changePayment(a: Account, id: String, b: JSONObject): JSONObject {
        val o = openOrder(a, id)
        val method = b.str("payment_method").uppercase()
        if (method !in PAYMENT_METHODS) fail(400, "Неизвестный способ оплаты")
        o.payment = method
        return liveJson(o)
    }

    fun ticket(a: Account, id: String, b: JSONObject): JSONObject {
        val o = visibleOrder(a, id)
        val m = addMessage(a, b.str("message"), "order", o.id)
        return obj("ok" to true, "id" to m.id, "message" to messageJson(m))
    }

    private fun previewJson(o: Order, nq: Quote) = obj(
        "quote_id" to nq.id, "expected_quote_id" to o.quote.id, "destination" to nq.destination.label,
        "fare_kopecks" to nq.fare, "fare" to rub(nq.fare), "old_fare_kopecks" to o.quote.fare,
        "distance_km" to round1(nq.km), "route" to lineJson(nq.route),
        "route_stops" to arr(nq.stops.map { pointJson(it) }),
    )

    fun previewDestination(a: Account, id: String, b: JSONObject): JSONObject {
        val o = openOrder(a, id)
        val dest = Point(b.str("destination_label").ifBlank { "Точка на карте" }, b.lat("destination_lat"), b.lon("destination_lon"))
        val q = o.quote
        return previewJson(o, makeQuote(a.id, q.origin, q.stops, dest, q.carClass, o.id, "destination"))
    }

    fun previewStop(a: Account, id: String, b: JSONObject): JSONObject {
        val o = openOrder(a, id)
        val q = o.quote
        val stops: List<Point>
        val index: Int
        if (b.optBoolean("remove", false)) {
            if (q.stops.isEmpty()) fail(400, "В маршруте нет остановок")
            if (q.stops.size <= o.stopsReached) fail(400, "Остановка уже пройдена")
            // The current stop goes: the first one not yet reached, the live JSON's "via".
            index = o.stopsReached
            stops = q.stops.filterIndexed { i, _ -> i != index }
        } else {
            if (q.stops.size >= 3) fail(400, "Не больше трёх остановок")
            stops = q.stops + Point(b.str("label").ifBlank { "Остановка" }, b.lat("latitude"), b.lon("longitude"))
            index = stops.size - 1
        }
        val nq = makeQuote(a.id, q.origin, stops, q.destination, q.carClass, o.id, "stop")
        // The preview names the stop it changes: a removed one among the order's current stops.
        val named = if (stops.size < q.stops.size) q.stops else stops
        return previewJson(o, nq).put("route_stop_index", index)
            .put("route_stops", arr(named.map { pointJson(it) })).put("via", pointJson(named[index]))
    }

    /** Confirms a preview: the quote must be this order's preview of that kind, made from its current quote. */
    fun applyChange(a: Account, id: String, b: JSONObject, kind: String): JSONObject {
        val o = openOrder(a, id)
        val nq = quotes[b.str("quote_id")]?.takeIf { it.orderId == o.id && it.change == kind }
            ?: fail(400, "Расчёт не найден — выберите ещё раз")
        if (b.str("expected_quote_id") != o.quote.id) fail(409, "Маршрут уже изменился — проверьте новую цену")
        if (now() - nq.createdAt > QUOTE_TTL_MS) fail(400, "Цена устарела — выберите ещё раз")
        o.quote = nq
        o.stopsReached = minOf(o.stopsReached, nq.stops.size)
        notify(o.driverId, "Маршрут изменён", "${nq.destination.label}, ${rub(nq.fare)}", o.id)
        return liveJson(o)
    }

    // ============================================================ driver

    private fun requireDriver(a: Account) {
        if ("DRIVER" !in a.roles) fail(403, "Режим водителя недоступен для этого аккаунта")
    }

    fun vehicleJson(v: Vehicle?) = if (v == null) obj(
        "make_model" to "", "plate" to "", "model_year" to "", "status" to "none", "status_label" to "Автомобиль не добавлен",
    ) else obj(
        "make_model" to v.makeModel, "plate" to v.plate, "model_year" to v.modelYear, "car_class" to v.carClass,
        "status" to v.status, "status_label" to if (v.status == "approved") "Автомобиль проверен" else "Автомобиль на проверке",
    )

    fun submitVehicle(a: Account, b: JSONObject): JSONObject {
        val model = b.str("make_model")
        val plate = b.str("plate").uppercase()
        val year = b.str("model_year")
        if (model.length < 2) fail(400, "Укажите марку и модель")
        if (plate.isBlank() || plate.length > 12) fail(400, "Укажите госномер")
        if (year.toIntOrNull()?.takeIf { it in 1980..LocalDate.now().year + 1 } == null) fail(400, "Укажите год выпуска")
        if (a.online) fail(400, "Сначала уйдите с линии")
        a.vehicle = Vehicle(model, plate, year, "ECONOMY", "review")
        return vehicleJson(a.vehicle)
    }

    fun goOnline(a: Account, b: JSONObject): JSONObject {
        requireDriver(a)
        val v = a.vehicle ?: fail(400, "Добавьте автомобиль в настройках")
        if (v.status != "approved") fail(400, "Автомобиль на проверке — выйти на линию пока нельзя")
        moveTo(a, b.lat("latitude"), b.lon("longitude"), null, null)
        a.online = true
        dispatch()
        return driverLive(a)
    }

    fun goOffline(a: Account): JSONObject {
        requireDriver(a)
        if (isBusy(a)) fail(400, "Сначала завершите текущий заказ")
        a.online = false
        offers.values.filter { it.driverId == a.id && it.state == "PENDING" }.forEach { it.state = "WITHDRAWN" }
        dispatch()
        return driverLive(a)
    }

    private fun moveTo(a: Account, lat: Double, lon: Double, heading: Double?, speed: Double?) {
        val oldLat = a.lat
        val oldLon = a.lon
        a.heading = heading ?: if (oldLat != null && oldLon != null && distanceM(oldLat, oldLon, lat, lon) > 3) {
            bearingDeg(oldLat, oldLon, lat, lon)
        } else a.heading
        a.speed = speed
        a.lat = lat
        a.lon = lon
        a.seenAt = now()
        // A stop counts as passed once the car comes within 150 m of it during the trip.
        val o = orders.values.firstOrNull { it.driverId == a.id && it.status == "IN_PROGRESS" } ?: return
        val next = o.quote.stops.getOrNull(o.stopsReached) ?: return
        if (distanceM(lat, lon, next.lat, next.lon) <= 150) o.stopsReached++
    }

    fun ping(a: Account, b: JSONObject): JSONObject {
        requireDriver(a)
        val accuracy = b.num("accuracy")
        if (accuracy != null && accuracy < 0) fail(400, "Некорректная точность")
        moveTo(a, b.lat("latitude"), b.lon("longitude"), b.num("heading"), b.num("speed_mps"))
        return obj("ok" to true, "online" to a.online, "recorded_at" to b.str("recorded_at"))
    }

    fun statistics(a: Account): JSONObject {
        requireDriver(a)
        val done = orders.values.filter { it.driverId == a.id && it.status == "COMPLETED" }
        val today = done.filter { localDay(it.finishedAt ?: it.createdAt) == localDay(now()) }
        val rated = done.mapNotNull { it.rating }
        val earned = done.sumOf { it.quote.fare }
        val earnedToday = today.sumOf { it.quote.fare }
        return obj(
            "trips_total" to done.size, "trips_today" to today.size,
            "earnings_kopecks" to earned, "earnings_today_kopecks" to earnedToday,
            "earnings" to rub(earned), "earnings_today" to rub(earnedToday),
            "commission_percent" to commissionPercent, "commission_kopecks" to earned * commissionPercent / 100,
            "commission" to rub(earned * commissionPercent / 100),
            "distance_km" to round1(done.sumOf { it.quote.km }),
            "rating" to if (rated.isEmpty()) null else Math.round(rated.average() * 100) / 100.0,
            "ratings_count" to rated.size,
            "cancelled_total" to orders.values.count { it.driverId == a.id && it.status == "CANCELLED" },
            "online" to a.online,
        )
    }

    private fun pendingOffer(a: Account, id: String): Offer {
        requireDriver(a)
        val of = id.toIntOrNull()?.let { offers[it] }?.takeIf { it.driverId == a.id } ?: fail(404, "Предложение не найдено")
        if (of.state == "EXPIRED") fail(400, "Время на принятие заказа истекло")
        if (of.state != "PENDING") fail(400, "Предложение уже неактуально")
        return of
    }

    fun acceptOffer(a: Account, id: String): JSONObject {
        val of = pendingOffer(a, id)
        val o = orders.getValue(of.orderId)
        of.state = "ACCEPTED"
        o.driverId = a.id
        o.status = "DRIVER_ARRIVING"
        notify(o.passengerId, "Водитель назначен",
            "${a.name.ifBlank { "Водитель" }}, ${a.vehicle?.makeModel.orEmpty()} ${a.vehicle?.plate.orEmpty()}".trim(), o.id)
        return driverLive(a)
    }

    fun declineOffer(a: Account, id: String): JSONObject {
        val of = pendingOffer(a, id)
        of.state = "DECLINED"
        orders[of.orderId]?.declinedBy?.add(a.id)
        dispatch()
        return driverLive(a)
    }

    /** Step names the driver app sends to orders/{id}/{step}/: from status -> to status. */
    val steps = mapOf(
        "arrived" to (setOf("ASSIGNED", "DRIVER_ARRIVING") to "DRIVER_ARRIVED"),
        "start" to (setOf("DRIVER_ARRIVED") to "IN_PROGRESS"),
        "finish" to (setOf("IN_PROGRESS") to "COMPLETED"),
    )

    fun tripStep(a: Account, id: String, step: String): JSONObject {
        val (from, to) = steps[step] ?: fail(404, "Не найдено")
        val o = visibleOrder(a, id)
        if (o.driverId != a.id) fail(403, "Это заказ другого водителя")
        if (o.status !in from) fail(400, "Сейчас нельзя: заказ в статусе «${STATUS_LABELS[o.status]}»")
        o.status = to
        when (to) {
            "DRIVER_ARRIVED" -> notify(o.passengerId, "Водитель на месте", "Можно выходить.", o.id)
            "IN_PROGRESS" -> notify(o.passengerId, "Поездка началась", "Хорошей дороги!", o.id)
            "COMPLETED" -> {
                o.finishedAt = now()
                o.stopsReached = o.quote.stops.size
                notify(o.passengerId, "Поездка завершена", "К оплате ${rub(o.quote.fare)}", o.id)
            }
        }
        dispatch()
        return driverLive(a)
    }

    // ============================================================ history, support, notifications

    private fun tripLabel(o: Order) = "${o.quote.origin.label} → ${o.quote.destination.label}"

    private fun ordersOf(a: Account) =
        orders.values.filter { it.passengerId == a.id || it.driverId == a.id }.sortedByDescending { it.id.toInt() }

    fun trips(a: Account) = obj("trips" to arr(ordersOf(a).map { o ->
        obj("id" to o.id, "role" to if (o.passengerId == a.id) "PASSENGER" else "DRIVER",
            "status" to o.status, "status_label" to STATUS_LABELS[o.status], "label" to tripLabel(o),
            "pickup" to o.quote.origin.label, "destination" to o.quote.destination.label,
            "fare_kopecks" to o.quote.fare, "fare" to rub(o.quote.fare), "distance_km" to round1(o.quote.km),
            "car_class" to o.quote.carClass, "payment_method" to o.payment,
            "created_at" to iso(o.createdAt), "date" to humanDate(o.createdAt), "rating" to o.rating)
    }))

    private fun addMessage(a: Account, text: String, category: String, orderId: String?): Message {
        if (text.isBlank()) fail(400, "Напишите сообщение")
        if (text.length > 2000) fail(400, "Сообщение слишком длинное")
        val m = Message(nextMessage++, a.id, orderId, text, "user", category.ifBlank { "other" }, now())
        messages.add(m)
        return m
    }

    private fun messageJson(m: Message) = obj(
        "id" to m.id, "message" to m.text, "text" to m.text, "from" to m.from, "author" to m.from,
        "category" to m.category, "order" to m.orderId, "created_at" to iso(m.createdAt), "date" to humanDate(m.createdAt),
    )

    fun support(a: Account, orderId: String): JSONObject {
        if (orderId.isNotBlank()) visibleOrder(a, orderId)
        val list = messages.filter { it.userId == a.id && (orderId.isBlank() || it.orderId == orderId) }.sortedBy { it.id }
        return obj(
            "messages" to arr(list.map { messageJson(it) }),
            "orders" to arr(ordersOf(a).take(20).map {
                obj("id" to it.id, "label" to tripLabel(it), "date" to humanDate(it.createdAt), "status" to STATUS_LABELS[it.status])
            }),
            "order" to orderId.ifBlank { null },
        )
    }

    fun sendSupport(a: Account, b: JSONObject): JSONObject {
        val orderId = b.str("order")
        if (orderId.isNotBlank()) visibleOrder(a, orderId)
        val m = addMessage(a, b.str("message"), b.str("category"), orderId.ifBlank { null })
        return obj("ok" to true, "message" to messageJson(m))
    }

    fun notifications(a: Account, q: Map<String, String>): JSONObject {
        val mine = notices.filter { it.userId == a.id }
        val after = q["after"]?.toIntOrNull()
        val list = when {
            after != null -> mine.filter { it.id > after }
            q["latest"] == "1" -> mine.takeLast(1)
            else -> mine
        }
        return obj("notifications" to arr(list.map {
            obj("id" to it.id, "title" to it.title, "body" to it.body, "order" to it.orderId, "created_at" to iso(it.createdAt))
        }), "latest_id" to (mine.lastOrNull()?.id ?: 0))
    }

    fun cars() = obj("cars" to arr(accounts.values.filter { it.online && it.lat != null && !isBusy(it) }.map {
        obj("id" to it.id, "latitude" to it.lat, "longitude" to it.lon, "heading" to (it.heading ?: 0.0),
            "car_class" to it.vehicle?.carClass)
    }))

    companion object {
        const val OFFER_TTL_MS = 40_000L
        const val SEARCH_TTL_MS = 10 * 60_000L
        const val QUOTE_TTL_MS = 30 * 60_000L
    }
}
