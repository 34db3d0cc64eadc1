package ru.callerex.app.ui.passenger

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.ui.theme.MarkTheme

@RunWith(RobolectricTestRunner::class)
class OrderMapScreenIosTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var session: SessionViewModel
    private var created: String? = null
    private var loginClicks = 0

    @Before fun host() {
        TestHost.start()
        session = SessionViewModel(app)
    }

    private fun signIn() = runBlocking { session.register(TestHost.newPhone(), "", "password-1") }

    /** Grants location and makes GPS report the point, as a phone standing there would. */
    private fun standAt(lat: Double, lon: Double, enabled: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(enabled)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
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
            OrderMapScreenIos(session, forPassenger, { loginClicks++ }, {}, {}, { created = it })
        }
    }

    private fun await(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun search(row: String, query: String) {
        tap(row)
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(query) }
    }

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

    private fun mapView(): MapView {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(compose.activity.window.decorView)!!
    }

    @Test fun openingWithAFixFillsThePickupWithTheSnappedAddress() {
        standAt(63.43205, 48.70968)
        open()
        await("Советская улица, 23")
    }

    @Test fun searchFillsBothEndsAndTheDistrictFollowsThePickup() {
        open()
        search("Откуда", "Тверская")
        pick("Тверская улица, 7")
        compose.waitUntil(5_000) { session.districtCode == "moscow" }

        // The destination is looked up in the pickup's district only.
        search("Куда", "Кослан")
        await("Ничего не нашли")
        compose.onNode(hasContentDescription("Назад")).performClick()
        awaitSearchClosed()
        search("Куда", "Арбат")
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

        compose.runOnUiThread { mapView().controller.setCenter(GeoPoint(63.70, 48.20)) }
        await("Рядом нет дороги")
        compose.runOnUiThread { mapView().controller.setCenter(GeoPoint(63.4562, 48.8889)) }
        await("Магазин «Северный»")
        tap("Готово")
        await("Стоимость поездки")
        await("Магазин «Северный»")
    }

    @Test fun aRouteIsQuotedAndDrawnAndASamePointRouteIsRefused() {
        standAt(63.43205, 48.70968)
        open()
        await("Советская улица, 23")
        search("Куда", "Центральная 120")
        pick("Центральная улица, 120")
        await(fareBetween(63.432029, 48.709655, 63.456009, 48.894491))
        compose.runOnUiThread { assertTrue(mapView().overlays.any { it is Polyline }) }

        search("Куда", "Советская 23")
        pick("Советская улица, 23")
        await("Точки отправления и назначения совпадают")
        await("Укажите маршрут")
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

        assertEquals(created, session.passengerOrderId)
        val order = session.api.orderLive(created!!)
        assertEquals("Советская улица, 23", order.getString("pickup"))
        assertEquals("Центральная улица, 120", order.getString("destination"))
        assertEquals(0, order.getJSONObject("order").getJSONArray("route_stops").length())
        session.api.cancelOrder(created!!)
    }

    @Test fun aGuestIsSentToSignIn() {
        open()
        tap("Войти и заказать")
        assertEquals(1, loginClicks)
        assertNull(created)
    }

    @Test fun anActiveOrderIsReopenedOnOpening() {
        signIn()
        val quote = session.api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        val id = session.api.createOrder(quote.getString("id")).getString("id")
        assertNull(session.passengerOrderId)
        open()
        compose.waitUntil(10_000) { session.passengerOrderId == id }
        session.api.cancelOrder(id)
    }

    @Test fun orderingAnotherCarOffersTheOpenOrderInstead() {
        signIn()
        val quote = session.api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        val id = session.api.createOrder(quote.getString("id")).getString("id")
        open(forPassenger = false)
        await("К поездке")
        assertNull(session.passengerOrderId)
        tap("К поездке")
        compose.waitUntil(10_000) { created == id }
        session.api.cancelOrder(id)
    }

    @Test fun locatingWithLocationOffAsksToSwitchItOn() {
        standAt(0.0, 0.0, enabled = false)
        open()
        compose.onNode(hasContentDescription("Моё местоположение")).performClick()
        await("Включите геолокацию в настройках телефона.")
    }
}
