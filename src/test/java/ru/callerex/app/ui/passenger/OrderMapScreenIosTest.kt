/*
 * Drives the passenger order screen OrderMapScreenIos, and once the older OrderMapScreen, against
 * the test host. Robolectric's shadow LocationManager fakes GPS fixes, while the host answers
 * address search, quotes and orders. open composes the screen with callbacks that count login and
 * payment taps and record the created order id. order() places the order, reads it back from the
 * host and cancels it, so checks run on what was stored. Expected fares are fetched from the same
 * host quote the screen should show. After each test any order still open is cancelled and the
 * demo driver goes offline.
 */
package ru.callerex.app.ui.passenger

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.network.MarkApi
import ru.callerex.app.ui.theme.MarkTheme

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class OrderMapScreenIosTest {
    /**
     * An activity-backed rule, so mapView can search the activity's window for the osmdroid
     * MapView.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var session: SessionViewModel
    /**
     * The id passed to the screen's created-order callback. order() and release both clear it once
     * the order has been cancelled.
     */
    private var created: String? = null
    private var loginClicks = 0
    private var paymentClicks = 0
    private var driver: MarkApi? = null

    @Before fun host() {
        TestHost.start()
        session = SessionViewModel(app)
    }

    /** Leaves no open order and the demo driver offline. */
    @After fun release() {
        created?.let { runCatching { session.api.cancelOrder(it) } }
        driver?.driverOffline()
    }

    /**
     * Each call registers a new passenger account.
     */
    private fun signIn() = runBlocking { session.register(TestHost.newPhone(), "", "password-1") }

    /** Grants location and makes GPS report the point, as a phone standing there would. */
    private fun standAt(lat: Double, lon: Double, enabled: Boolean = true) {
        // Grants location, switches it on and reports a fix stamped with both the current wall
        // time and the current boot time, so the fix counts as fresh by either clock.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(enabled)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        // With location off, no fix is reported at all.
        if (enabled) lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun open(forPassenger: Boolean = true) = compose.setContent {
        MarkTheme {
            // The four callbacks count sign-in taps, count payment taps, ignore one event and
            // record the created order id.
            OrderMapScreenIos(session, forPassenger, { loginClicks++ }, { paymentClicks++ }, {}, { created = it })
        }
    }

    /**
     * Waits up to 15 s for the exact text to show.
     */
    private fun await(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun search(row: String, query: String) {
        tap(row)
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Clears the field before typing, so an earlier query does not run into the new one.
        compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(query) }
    }

    /**
     * The search is closed once no text field remains.
     */
    private fun awaitSearchClosed() =
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    private fun pick(label: String) {
        await(label)
        tap(label)
        awaitSearchClosed()
    }

    /** The fare text the stand-in quotes for a trip between the two places. */
    private fun fareBetween(oLat: Double, oLon: Double, dLat: Double, dLon: Double) =
        "${session.api.quotePoints(oLat, oLon, dLat, dLon, "a", "b").getInt("fare_kopecks") / 100} ₽"

    /** The stand-in's quote from Советская улица, 23 through the points, the last being the destination. */
    private fun quoteVia(vararg points: GeoPoint): JSONObject {
        // Each point goes in without a label, and the destination is both the last via point and
        // the quote's end.
        val chain = JSONArray().apply { points.forEach { put(JSONObject().put("latitude", it.latitude).put("longitude", it.longitude)) } }
        val d = points.last()
        return session.api.quotePoints(SOVETSKAYA.latitude, SOVETSKAYA.longitude, d.latitude, d.longitude, "a", "b", chain)
    }

    /**
     * Integer division drops kopecks: 145 099 kopecks becomes "1450 ₽".
     */
    private fun rub(kopecks: Int) = "${kopecks / 100} ₽"

    private fun fareVia(vararg points: GeoPoint) = rub(quoteVia(*points).getInt("fare_kopecks"))

    private fun routeToKoslan() {
        // Standing about 3 m from Советская улица, 23, which the screen snaps the pickup to.
        standAt(63.43205, 48.70968)
        open()
        await("Советская улица, 23")
        search("Куда", "Кослан 120")
        pick("Центральная улица, 120")
        // Waiting for the fare of the route with no stops confirms the quote has arrived.
        await(fareVia(KOSLAN))
    }

    private fun addStop(query: String, label: String) {
        // The stops section is opened first, and its add row then opens the address search.
        tap("Остановки")
        tap("Добавить остановку")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(query)
        pick(label)
    }

    /** Places the order, reads it back from the stand-in and cancels it. */
    private fun order(): JSONObject {
        tap("Заказать")
        compose.waitUntil(10_000) { created != null }
        val order = session.api.orderLive(created!!).getJSONObject("order")
        session.api.cancelOrder(created!!)
        // Cleared so that release does not cancel the same order again.
        created = null
        return order
    }

    private fun JSONObject.stopLabels() = getJSONArray("route_stops").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("label") } }

    private fun mapView(): MapView {
        // Searches the view tree depth-first and returns the first MapView found. The !! fails the
        // test if there is none.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(compose.activity.window.decorView)!!
    }

    @Test fun openingWithAFixFillsThePickupWithTheSnappedAddress() {
        standAt(63.43205, 48.70968)
        open()
        // The pickup shows the snapped address rather than raw coordinates.
        await("Советская улица, 23")
    }

    @Test fun searchFillsBothEndsAndTheDistrictFollowsThePickup() {
        open()
        search("Откуда", "Тверская")
        pick("Тверская улица, 7")
        // Choosing a Moscow pickup switches the session's district to "moscow".
        compose.waitUntil(5_000) { session.districtCode == "moscow" }

        // The destination is looked up in the pickup's district only.
        search("Куда", "Кослан")
        await("Ничего не нашли")
        // Back closes the empty search before the next one starts.
        compose.onNode(hasContentDescription("Назад")).performClick()
        awaitSearchClosed()
        search("Куда", "Арбат")
        // A neighbouring result is awaited first, so the result list is known to have loaded
        // before the pick.
        await("Новый Арбат, 15")
        pick("Улица Арбат, 10")
        await("Тверская улица, 7")
        await("Улица Арбат, 10")
    }

    @Test fun pickingOnTheMapLabelsThePointAndSetsIt() {
        standAt(63.43205, 48.70968)
        open()
        await("Советская улица, 23")
        tap("Куда")
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("На карте")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("На карте")).performClick()

        // A centre far from any road has no address to label.
        compose.runOnUiThread { mapView().controller.setCenter(GeoPoint(63.70, 48.20)) }
        await("Рядом нет дороги")
        // Centring on the shop's coordinates labels the point with the shop's name.
        compose.runOnUiThread { mapView().controller.setCenter(GeoPoint(63.4562, 48.8889)) }
        await("Магазин «Северный»")
        tap("Готово")
        await("Стоимость поездки")
        // After "Готово" the trip is quoted with the shop as its destination.
        await("Магазин «Северный»")
    }

    @Test fun aRouteIsQuotedAndDrawnAndASamePointRouteIsRefused() {
        standAt(63.43205, 48.70968)
        open()
        await("Советская улица, 23")
        search("Куда", "Центральная 120")
        pick("Центральная улица, 120")
        // The expected fare runs from Советская улица, 23 to Центральная улица, 120, using their
        // exact coordinates.
        await(fareBetween(63.432029, 48.709655, 63.456009, 48.894491))
        compose.runOnUiThread { assertTrue(mapView().overlays.any { it is Polyline }) }
        // The route is fitted into the map above the order sheet, whose first row is "Откуда".
        val sheetTop = compose.onNodeWithText("Откуда").fetchSemanticsNode().boundsInRoot.top.toInt()
        compose.waitUntil(5_000) {
            val map = mapView()
            // Every point of every drawn route projects to a screen row between 0 and the sheet's
            // top.
            map.overlays.filterIsInstance<Polyline>().flatMap { it.actualPoints }.all { map.projection.toPixels(it, null).y in 0..sheetTop }
        }

        search("Куда", "Советская 23")
        pick("Советская улица, 23")
        await("Точки отправления и назначения совпадают")
        // A route from a point to itself is refused, and the fare shows a dash.
        await("—")
    }

    @Test fun orderingFromAnEmptyMapCreatesTheOrder() {
        signIn()
        standAt(63.43205, 48.70968)
        open()
        await("Советская улица, 23")
        search("Куда", "Кослан 120")
        pick("Центральная улица, 120")
        await(fareBetween(63.432029, 48.709655, 63.456009, 48.894491))
        tap("Заказать")
        compose.waitUntil(10_000) { created != null }

        // The new order becomes the session's current passenger order.
        assertEquals(created, session.passengerOrderId)
        val order = session.api.orderLive(created!!)
        assertEquals("Советская улица, 23", order.getString("pickup"))
        assertEquals("Центральная улица, 120", order.getString("destination"))
        // The order has no stops.
        assertEquals(0, order.getJSONObject("order").getJSONArray("route_stops").length())
        session.api.cancelOrder(created!!)
    }

    @Test fun aGuestIsSentToSignIn() {
        open()
        tap("Войти и заказать")
        assertEquals(1, loginClicks)
        // A guest's order button only asks for sign-in, and no order is created.
        assertNull(created)
    }

    @Test fun anActiveOrderIsReopenedOnOpening() {
        signIn()
        val quote = session.api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        val id = session.api.createOrder(quote.getString("id")).getString("id")
        // The session holds no current order until the screen opens and finds the active one.
        assertNull(session.passengerOrderId)
        open()
        compose.waitUntil(10_000) { session.passengerOrderId == id }
        session.api.cancelOrder(id)
    }

    @Test fun orderingAnotherCarOffersTheOpenOrderInstead() {
        signIn()
        val quote = session.api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        val id = session.api.createOrder(quote.getString("id")).getString("id")
        // Opened with forPassenger false, the screen offers the open order instead of reopening it
        // by itself.
        open(forPassenger = false)
        await("К поездке")
        assertNull(session.passengerOrderId)
        tap("К поездке")
        // Tapping the offer hands the existing order's id to the created-order callback.
        compose.waitUntil(10_000) { created == id }
        session.api.cancelOrder(id)
    }

    @Test fun locatingWithLocationOffAsksToSwitchItOn() {
        // Location is switched off, so no fix is available.
        standAt(0.0, 0.0, enabled = false)
        open()
        compose.onNode(hasContentDescription("Моё местоположение")).performClick()
        await("Включите геолокацию в настройках телефона.")
    }

    @Test fun locatingWhereNoAddressIsNearNamesThePickupAfterTheFix() {
        open()
        search("Откуда", "Тверская")
        pick("Тверская улица, 7")
        // Moving the phone to a spot with no address nearby after the pickup was chosen.
        standAt(63.70, 48.20)
        compose.onNode(hasContentDescription("Моё местоположение")).performClick()
        await("Моё место")
        // The fix replaces the searched pickup with "Моё место".
        compose.onNodeWithText("Тверская улица, 7").assertDoesNotExist()
    }

    @Test fun aCachedFixUsedAfterTheWaitKeepsThePickupChosenMeanwhile() {
        // GPS is on but its last fix is 11 s old by the device clock, so the screen waits 15 s for
        // a new one and then takes the cached one, recent by the wall clock.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 63.43205
                longitude = 48.70968
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - 11_000_000_000L
            })
        }
        open()
        search("Откуда", "Тверская")
        pick("Тверская улица, 7")
        // Moves the compose clock 16 s, past the 15 s wait, so the screen falls back to the cached
        // fix.
        compose.mainClock.advanceTimeBy(16_000)
        search("Куда", "Арбат")
        pick("Улица Арбат, 10")
        // The fare is still quoted from the Тверская pickup, so the late cached fix did not
        // overwrite the pickup chosen meanwhile.
        await(fareBetween(55.7583, 37.6110, 55.7512, 37.5983))
    }

    @Test fun aSearchCancelledByTheNextKeystrokeLeavesTheResultsToTheNewOne() {
        // Results already on show, which the cancelled search must leave untouched.
        val shown = listOf(PlaceHit("Улица Ленина, 12", null, LENINA.latitude, LENINA.longitude, false))
        val results = mutableStateOf(shown)
        val searchError = mutableStateOf<String?>(null)
        // The address search runs by itself on the main dispatcher, outside any screen.
        val search = CoroutineScope(Dispatchers.Main).launch {
            runAddressSearch(mutableStateOf("Мира"), results, mutableStateOf(false), searchError, session, "udorsky", false, null, null)
        }
        // Past the debounce, the request is on its way when the next keystroke cancels it.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        search.cancel()
        // Waits for the cancelled job to finish unwinding.
        TestHost.awaitMain { search.isCompleted }
        assertNull(searchError.value)
        // The cancellation sets no error, and the earlier results remain.
        assertEquals(shown, results.value)
    }

    @Test fun theWideFareLabelSaysWhenNoCarIsFree() {
        // Called with -1, the wide fare label reads "Нет машин".
        compose.setContent { QuoteFareLabelWide(mutableStateOf(false), mutableStateOf(0.2f))(-1) }
        compose.onNodeWithText("Нет машин").assertExists()
    }

    @Test fun theOlderOrderScreenFitsTheRouteOnceAndLocatingBringsTheMapBack() {
        standAt(63.43205, 48.70968)
        compose.setContent { MarkTheme { OrderMapScreen(session) } }
        tap("Куда поедем?")
        // Waits for a route with more than two points to be drawn.
        compose.waitUntil(10_000) { compose.runOnUiThread { mapView().overlays.any { it is Polyline && it.actualPoints.size > 2 } } }
        // Gives the one-time route fit 2 s to finish before the test moves the map.
        compose.mainClock.advanceTimeBy(2_000)
        // Zoomed in on a shop away from the route, its pin shows and the route is not fitted again.
        compose.runOnUiThread { mapView().controller.setZoom(18.0); mapView().controller.setCenter(GeoPoint(63.4562, 48.8889)) }
        compose.waitUntil(10_000) {
            compose.runOnUiThread { mapView().overlays.any { it is Marker && it.title == "Магазин «Северный»" } }
        }
        compose.mainClock.advanceTimeBy(2_000)
        // The zoom set by hand is still 18 two seconds later, so the route was not fitted again.
        compose.runOnUiThread { assertEquals(18.0, mapView().zoomLevelDouble, 0.01) }

        compose.onNode(hasContentDescription("Моё местоположение")).performClick()
        compose.waitUntil(10_000) {
            // The locate button re-centres the map within 50 m of the fix.
            compose.runOnUiThread { GeoPoint(63.43205, 48.70968).distanceToAsDouble(mapView().mapCenter as GeoPoint) < 50.0 }
        }
    }

    @Test fun stopsAreAddedMovedAndRemovedAndEachChangeRequotes() {
        signIn()
        routeToKoslan()
        addStop("Ленина 12", "Улица Ленина, 12")
        // Each added stop requotes the route with the stops in the order they were added.
        await(fareVia(LENINA, KOSLAN))
        addStop("Мира 8", "Улица Мира, 8")
        await(fareVia(LENINA, MIRA, KOSLAN))
        // The placed order stores both stops in that order.
        assertEquals(listOf("Улица Ленина, 12", "Улица Мира, 8"), order().stopLabels())

        // Three addresses are the most; the first stop's handle dragged one row down moves it after the second.
        tap("Остановки")
        compose.onNodeWithText("Добавить остановку").assertIsNotEnabled()
        // Drags the first handle 60 dp down, one row, so the stops swap places.
        compose.onAllNodesWithText("☰", useUnmergedTree = true)[0].performTouchInput { swipeDown(centerY, centerY + 60.dp.toPx()) }
        // The requote follows the new order: Мира first, then Ленина.
        await(fareVia(MIRA, LENINA, KOSLAN))
        // The first "−" now removes Мира, leaving Ленина before Кослан.
        compose.onAllNodesWithText("−")[0].performClick()
        await(fareVia(LENINA, KOSLAN))
        tap("✕")
        await("Улица Ленина, 12")
        // The order placed afterwards stores only Ленина as its stop.
        assertEquals(listOf("Улица Ленина, 12"), order().stopLabels())
    }

    @Test fun aLongCommentIsCutToItsCapAndReachesTheOrder() {
        signIn()
        routeToKoslan()
        tap("Комментарий")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // 169 characters in all, starting with two spaces: 13 for the opening and 26 for each of
        // the six repeats.
        val typed = "  Подъезд 2, " + "позвоните, как подъедете; ".repeat(6)
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        // The counter stops at the 120-character cap.
        await("120/120")
        tap("Сохранить комментарий")
        awaitSearchClosed()
        // The first 120 characters, with the leading spaces and any trailing ones trimmed, are
        // what the order sheet shows and the order stores.
        val saved = typed.take(120).trim()
        await(saved)
        assertEquals(saved, order().getString("pickup_comment"))
    }

    @Test fun anotherClassIsQuotedAndOrderedButAnUnavailableOneCannotBeChosen() {
        // The demo driver's car (COMFORT_PLUS) makes every class but BUSINESS available.
        driver = MarkApi().also { it.setToken(it.login(TestHost.DEMO_PHONE, TestHost.DEMO_PASSWORD).getString("token")) }
        // Online beside the pickup, so class availability reflects the driver's car.
        driver!!.driverOnline(63.431, 48.71)
        signIn()
        routeToKoslan()
        // The COMFORT price from the quote's per-class fares, in whole roubles.
        val comfort = rub(quoteVia(KOSLAN).getJSONObject("class_fares").getInt("COMFORT"))
        tap(comfort)
        // The tile and the sheet's fare both show it once the class is re-quoted.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(comfort).fetchSemanticsNodes().size == 2 }
        // An unavailable class shows "--- ₽" and cannot be tapped.
        compose.onAllNodesWithText("--- ₽").onFirst().assertIsNotEnabled()
        // The chosen tile tapped again opens the fare details; a drag down closes them.
        compose.onAllNodesWithText(comfort)[0].performClick()
        // Opening the fare details adds a third copy of the price.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(comfort).fetchSemanticsNodes().size == 3 }
        compose.onNodeWithText("Стоимость поездки").performTouchInput { swipeDown(centerY, centerY + 200.dp.toPx()) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(comfort).fetchSemanticsNodes().size == 2 }
        val order = order()
        assertEquals("COMFORT", order.getString("car_class"))
        // The order stores both the chosen class and its fare.
        assertEquals(comfort, rub(order.getInt("fare_kopecks")))
    }

    @Test fun theSessionsPaymentIsShownAndSentWithTheOrder() {
        signIn()
        // Card payment is turned off, so the screen starts on transfer to the driver.
        session.updatePaymentCash(false)
        routeToKoslan()
        tap("Перевод водителю")
        // Tapping the payment row calls the payment callback once.
        assertEquals(1, paymentClicks)
        assertEquals("DRIVER_TRANSFER", order().getString("payment_method"))
    }

    private companion object {
        /**
         * Coordinates the host uses for Советская улица, 23, Центральная улица, 120 (Кослан),
         * Улица Ленина, 12 and Улица Мира, 8, matching the searches made in the tests.
         */
        val SOVETSKAYA = GeoPoint(63.432029, 48.709655)
        val KOSLAN = GeoPoint(63.456009, 48.894491)
        val LENINA = GeoPoint(63.4298, 48.7153)
        val MIRA = GeoPoint(63.4612, 48.8862)
    }
}
