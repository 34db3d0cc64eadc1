// Stand-in for the ride service that network/MarkApi.kt calls (https://ride-service.example/api/v1/),
// which can't be reached here: a small in-memory server on 127.0.0.1 for tests and the local start.
// This file: the public class, the HTTP plumbing (JDK com.sun.net.httpserver) and the routing table.
// The fixed data (districts, places, tariffs, info pages, the demo account) comes from
// ride-service.json; everything else lives in memory for the life of one RideService.
package ridestub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves each request on a pooled daemon thread. The body is parsed as JSON (blank gives an empty
 * object, malformed gives 400), a "Token " Authorization header yields the token, and the decoded
 * path segments go either to the /api/v1 routing table or to the share-link and cars pages.
 * Routing runs under one lock after state.sweep(), and outbox, devicesOf and approveVehicle take
 * the same lock. An ApiError is answered with its status and {"error": message}, and any other
 * exception with 500. Call start() before baseUrl or publicUrl, which throw until then; port 0
 * takes a free port.
 */
class RideService(private val port: Int = 0) {
    /** A mail the service "sent"; only password recovery codes are mailed. */
    data class Mail(val to: String, val subject: String, val body: String, val code: String)

    private val lock = Any()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val state = RideState(JSONObject(readSeed())) { publicUrl }

    private val boundPort: Int
        get() = server?.address?.port ?: error("RideService is not started")

    /** "http://127.0.0.1:<port>/api/v1/": pass it to MarkApi(baseUrl = ...). */
    val baseUrl: String get() = "http://127.0.0.1:$boundPort/api/v1/"

    /** "http://127.0.0.1:<port>/": share links (t/<token>/) and the cars feed (cars/) live under it. */
    val publicUrl: String get() = "http://127.0.0.1:$boundPort/"

    /** Mails sent so far (recovery codes), newest last. */
    val outbox: List<Mail> get() = synchronized(lock) { state.mails.toList() }

    /** Push tokens registered through devices/ by the account with this phone (or e-mail). */
    fun devicesOf(phone: String): List<String> =
        synchronized(lock) { state.byLogin(phone)?.devices?.map { it.second }.orEmpty() }

    /** Approves the vehicle the account submitted and gives it the DRIVER role; false if nothing to approve. */
    fun approveVehicle(phone: String): Boolean = synchronized(lock) {
        val a = state.byLogin(phone) ?: return false
        val v = a.vehicle ?: return false
        v.status = "approved"
        if ("DRIVER" !in a.roles) a.roles.add("DRIVER")
        true
    }

    fun start(): RideService {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "ride-service").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        pool = p
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // ------------------------------------------------------------ HTTP plumbing

    private class Req(val method: String, val segs: List<String>, val query: Map<String, String>, val body: JSONObject, val token: String?)

    private fun handle(ex: HttpExchange) {
        var status = 200
        val out: JSONObject = try {
            val uri = ex.requestURI
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else try {
                JSONObject(text)
            } catch (e: JSONException) {
                fail(400, "Некорректный JSON в запросе")
            }
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim()
                ?.takeIf { it.startsWith("Token ", ignoreCase = true) }?.substring(6)?.trim()
            val segs = uri.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val req = Req(ex.requestMethod.uppercase(), segs, parseQuery(uri.rawQuery), body, auth)
            synchronized(lock) {
                state.sweep()
                if (segs.size >= 2 && segs[0] == "api" && segs[1] == "v1") api(req, segs.drop(2)) else site(req)
            }
        } catch (e: ApiError) {
            status = e.status
            JSONObject().put("error", e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            JSONObject().put("error", "Внутренняя ошибка сервиса: ${e.message}")
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
            val k = part.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    /** Pages outside the API: share links and the cars feed. */
    private fun site(r: Req): JSONObject = when {
        r.method == "GET" && r.segs.size == 2 && r.segs[0] == "t" -> state.shared(r.segs[1])
        r.method == "GET" && r.segs == listOf("cars") -> state.cars()
        else -> fail(404, "Не найдено")
    }

    private fun user(r: Req): Account = state.accountOf(r.token) ?: fail(401, "Войдите в аккаунт")

    // ------------------------------------------------------------ routing

    private fun api(r: Req, s: List<String>): JSONObject {
        val m = r.method
        val b = r.body
        // Matches the path segments; "*" matches any one segment.
        fun at(verb: String, vararg p: String) =
            m == verb && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        val st = state
        return when {
            at("POST", "auth", "login") -> st.login(b)
            at("POST", "auth", "register") -> st.register(b)
            at("POST", "auth", "recover") -> st.recoverStart(b)
            at("POST", "auth", "recover", "code") -> st.recoverVerify(b)
            at("POST", "auth", "recover", "password") -> st.recoverComplete(b)

            at("GET", "me") -> st.meJson(user(r))
            at("POST", "me", "role") -> st.switchRole(user(r), b)
            at("GET", "account", "settings") -> st.settingsJson(user(r))
            at("POST", "account", "settings") -> st.updateSettings(user(r), b)
            at("POST", "account", "payment") -> st.savePayment(user(r), b)
            at("POST", "account", "delete") -> st.deleteAccount(user(r), b)
            at("GET", "account", "trips") -> st.trips(user(r))
            at("GET", "account", "support") -> st.support(user(r), r.query["order"].orEmpty())
            at("POST", "account", "support") -> st.sendSupport(user(r), b)
            at("POST", "devices") -> st.addDevice(user(r), b)
            at("DELETE", "devices") -> st.removeDevice(user(r), b)
            at("GET", "notifications") -> st.notifications(user(r), r.query)

            at("GET", "places", "search") -> st.searchPlaces(r.query)
            at("POST", "places", "snap") -> st.snap(b)
            at("GET", "places", "viewport") -> st.viewport(r.query)
            at("GET", "geography", "districts") -> st.districtsJson()
            at("GET", "info") -> st.infoIndex()
            at("GET", "info", "tariffs") -> st.tariffsJson(r.query["district"].orEmpty().ifBlank { "udorsky" })
            at("GET", "info", "*") -> st.infoPage(s[1])

            at("POST", "quotes", "points") -> st.quotePoints(state.accountOf(r.token), b)
            at("POST", "orders", "create") -> st.createOrder(user(r), b)
            at("GET", "orders", "active") -> st.activeOrder(user(r))
            at("GET", "orders", "active-list") -> st.activeList(user(r))
            at("GET", "orders", "*", "live") -> st.liveJson(st.visibleOrder(user(r), s[1]))
            at("POST", "orders", "*", "cancel") -> st.cancel(user(r), s[1], b)
            at("POST", "orders", "*", "rate") -> st.rate(user(r), s[1], b)
            at("POST", "orders", "*", "share") -> st.share(user(r), s[1])
            at("POST", "orders", "*", "payment") -> st.changePayment(user(r), s[1], b)
            at("POST", "orders", "*", "ticket") -> st.ticket(user(r), s[1], b)
            at("POST", "orders", "*", "destination", "preview") -> st.previewDestination(user(r), s[1], b)
            at("POST", "orders", "*", "destination") -> st.applyChange(user(r), s[1], b, "destination")
            at("POST", "orders", "*", "stop", "preview") -> st.previewStop(user(r), s[1], b)
            at("POST", "orders", "*", "stop") -> st.applyChange(user(r), s[1], b, "stop")
            at("POST", "orders", "*", "*") && s[2] in st.steps -> st.tripStep(user(r), s[1], s[2])

            at("GET", "driver", "vehicle") -> st.vehicleJson(user(r).vehicle)
            at("POST", "driver", "vehicle") -> st.submitVehicle(user(r), b)
            at("POST", "driver", "online") -> st.goOnline(user(r), b)
            at("POST", "driver", "offline") -> st.goOffline(user(r))
            at("POST", "driver", "ping") -> st.ping(user(r), b)
            at("GET", "driver", "live") -> st.driverLive(user(r))
            at("GET", "driver", "statistics") -> st.statistics(user(r))
            at("POST", "offers", "*", "accept") -> st.acceptOffer(user(r), s[1])
            at("POST", "offers", "*", "decline") -> st.declineOffer(user(r), s[1])
            else -> fail(404, "Не найдено")
        }
    }

    companion object {
        /** The fixed data: class path resource /ride-service.json, else stubs/ride-service/ride-service.json. */
        private fun readSeed(): String {
            RideService::class.java.getResourceAsStream("/ride-service.json")?.use {
                return it.readBytes().toString(Charsets.UTF_8)
            }
            val file = File("stubs/ride-service/ride-service.json")
            if (file.isFile) return file.readText()
            error("ride-service.json is neither on the class path nor at ${file.absolutePath}")
        }

        /** Starts on port args[0] (default 8765) and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val service = RideService(args.firstOrNull()?.toIntOrNull() ?: 8765).start()
            Runtime.getRuntime().addShutdownHook(Thread { service.stop() })
            println("[ride-service] listening on ${service.baseUrl}")
            while (true) Thread.sleep(60_000)
        }
    }
}
