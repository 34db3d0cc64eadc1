/*
 * Drives LiveTripScreenIos against the test host through a whole trip. A passenger session creates
 * an order. A separate MarkApi, logged in as the demo driver, goes online beside the pickup,
 * accepts the offer and steps the trip along. The tests then wait for the text the screen shows as
 * it follows the order. Fares are checked by asking the host for the same quote the screen should
 * show. After each test every open order of the passenger is cancelled and the driver goes
 * offline, so the next test's driver receives the new order as its offer.
 */
package ru.callerex.app.ui.passenger

import android.app.Application
import android.content.Intent
import android.location.Location
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.net.URL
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.TestHost.DEMO_PASSWORD
import ru.callerex.app.TestHost.DEMO_PHONE
import ru.callerex.app.network.MarkApi
import ru.callerex.app.ui.theme.MarkTheme

@RunWith(RobolectricTestRunner::class)
class LiveTripScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fresh session for every test, created after TestHost starts.
     */
    private lateinit var session: SessionViewModel
    /**
     * Stays null until driverTakes logs the driver in, so release only takes the driver offline
     * when one was used.
     */
    private var driver: MarkApi? = null

    @Before fun host() {
        TestHost.start()
        session = SessionViewModel(app)
    }

    /** Leaves the demo driver offline and the passenger without open orders. */
    @After fun release() {
        // Cancels every active order of a signed-in passenger by id. Tests that create two orders
        // need both removed.
        if (session.loggedIn) loadActiveOrders(session).let { a -> (0 until a.length()).forEach { session.api.cancelOrder(a.getJSONObject(it).getString("id")) } }
        driver?.driverOffline()
    }

    private fun passengerOrder(): String {
        // Registers a new account only once per session, so a second call creates another order
        // for the same passenger.
        if (!session.loggedIn) runBlocking { session.register(TestHost.newPhone(), "", "password-1") }
        // A trip from Усогорск (63.4303, 48.7088) to Кослан (63.456, 48.894). The order is created
        // from this quote's id.
        val quote = session.api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        return session.api.createOrder(quote.getString("id")).getString("id")
    }

    /** The demo driver comes online by the pickup and accepts the order. */
    private fun driverTakes(orderId: String): MarkApi {
        // A separate MarkApi holds the driver's token, so the driver's calls never use the
        // passenger's session.
        val d = MarkApi().also { it.setToken(it.login(DEMO_PHONE, DEMO_PASSWORD).getString("token")) }
        driver = d
        // Coming online about 100 m from the pickup.
        d.driverOnline(63.431, 48.71)
        val offer = d.driverLive().getJSONObject("offer")
        // The offer must be for this very order, or the test stops here rather than accepting
        // another one.
        assertEquals(orderId, offer.getJSONObject("order").getString("id"))
        d.acceptOffer(offer.getInt("id"))
        return d
    }

    private fun show(orderId: String) = compose.setContent { MarkTheme { LiveTripScreenIos(session, orderId) } }

    /**
     * Matches by substring, so a fragment such as "мин приедет" matches the full ETA line whatever
     * the minutes. Waits up to 20 s.
     */
    private fun awaitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The sheet's accent bar opens the trip details. */
    private fun openDetails() {
        compose.onNodeWithText("Детали").performClick()
        awaitText("Маршрут")
    }

    /**
     * Scrolls the row into view first, since rows in the details sheet can lie below its visible
     * part.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openCancelSheet() {
        openDetails()
        tap("Отменить поездку")
        awaitText("Отменить заказ?")
    }

    /** The order with the demo driver on board, and its details open. */
    private fun riding(orderId: String) {
        val d = driverTakes(orderId)
        // "arrived" must come before "start" to put the passenger on board.
        for (step in listOf("arrived", "start")) d.tripStep(orderId, step)
        show(orderId)
        awaitText("В пути ещё")
        openDetails()
    }

    /** Types into the address search and picks the place. */
    private fun pick(query: String, place: String) {
        // The search field only appears once the address sheet has opened.
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(query)
        awaitText(place)
        compose.onNodeWithText(place).performClick()
    }

    /** The new fare the sheets show, as the stand-in quotes the route from Усогорск to dest through the stops. */
    private fun fare(dLat: Double, dLon: Double, vararg stops: Pair<Double, Double>): String {
        // The via list holds the stops in order, with the destination appended last, each labelled
        // "s".
        val via = JSONArray().apply { for ((la, lo) in stops.toList() + (dLat to dLon)) put(JSONObject().put("label", "s").put("latitude", la).put("longitude", lo)) }
        // Integer division drops kopecks, so 145 099 kopecks reads "1450 ₽".
        return "${session.api.quotePoints(63.4303, 48.7088, dLat, dLon, "a", "b", via).getInt("fare_kopecks") / 100} ₽"
    }

    @Test fun followsTheOrderFromSearchToTheEndWithTheDriverCard() {
        val orderId = passengerOrder()
        show(orderId)
        // Until a driver accepts, the screen shows the search phase.
        awaitText("Ищем машину")

        val d = driverTakes(orderId)
        awaitText("мин приедет")
        // The driver card shows the demo driver's car and plate.
        compose.onNodeWithText("Skoda Octavia, белый").assertExists()
        compose.onNodeWithText("А 123 МР 11").assertExists()

        d.tripStep(orderId, "arrived")
        awaitText("Водитель на месте")
        d.tripStep(orderId, "start")
        awaitText("В пути ещё")
        // A GPS ping at the destination itself brings the remaining time down to 1 min.
        d.driverPing(Location("gps").apply { latitude = 63.456; longitude = 48.894; accuracy = 5f })
        awaitText("В пути ещё 1 мин")
        d.tripStep(orderId, "finish")
        awaitText("Поездка завершена")
        awaitText("Как прошла поездка?")
        // After finishing, the rating prompt replaces the driver card.
        compose.onNodeWithText("Skoda Octavia, белый").assertDoesNotExist()
    }

    @Test fun callDialsTheDriverAndShareSendsTheTripLink() {
        val orderId = passengerOrder()
        driverTakes(orderId)
        show(orderId)
        awaitText("мин приедет")

        compose.onNodeWithContentDescription("Позвонить").performClick()
        // Takes the dial intent the call button started.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:$DEMO_PHONE", dial.dataString)

        compose.onNodeWithContentDescription("Поделиться").performClick()
        // The share chooser starts later than the dial intent, so the test waits up to 10 s for
        // it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link follows the ": " in the shared text.
        val url = text.substringAfter(": ")
        assertTrue(text, url.startsWith(TestHost.rides.publicUrl + "t/"))
        // Fetching the public link returns the order itself as JSON.
        assertEquals(orderId, JSONObject(URL(url).readText()).getString("id"))
    }

    @Test fun cancelWithAReasonMovesToTheNextActiveOrder() {
        val orderId = passengerOrder()
        // A second open order for the same passenger, the one the screen should move to.
        val next = passengerOrder()
        driverTakes(orderId)
        session.passengerOrderId = orderId
        // The screen is keyed on session.passengerOrderId, so when the cancel moves the id to the
        // next order, a new screen is composed for it.
        compose.setContent { MarkTheme { session.passengerOrderId?.let { LiveTripScreenIos(session, it) } } }
        awaitText("мин приедет")

        openCancelSheet()
        compose.onNode(hasSetTextAction()).performTextInput("Планы поменялись")
        compose.onNodeWithText("Подтвердить отмену").performClick()
        // The cancel hands the session the other open order.
        compose.waitUntil(10_000) { session.passengerOrderId == next }
        assertEquals("CANCELLED", session.api.orderLive(orderId).getString("status"))
        awaitText("Ищем машину")
        compose.onNodeWithText("Отменить заказ?").assertDoesNotExist()
    }

    @Test fun aCancelTheServiceRefusesKeepsTheSheetWithItsMessage() {
        val orderId = passengerOrder()
        val d = driverTakes(orderId)
        show(orderId)
        awaitText("мин приедет")

        openCancelSheet()
        // The driver cancels first, so the passenger's confirmation reaches an order the service
        // will no longer cancel.
        d.cancelOrder(orderId, "Пассажир не вышел")
        compose.onNodeWithText("Подтвердить отмену").performClick()
        awaitText("Заказ уже завершён")
        // The refusal message is shown and the cancel sheet stays open.
        compose.onNodeWithText("Отменить заказ?").assertExists()
    }

    @Test fun ratingFourIsStoredAndShownAsRated() {
        val orderId = passengerOrder()
        val d = driverTakes(orderId)
        for (step in listOf("arrived", "start", "finish")) d.tripStep(orderId, step)
        show(orderId)
        awaitText("Как прошла поездка?")

        compose.onNodeWithContentDescription("Оценка 4").performClick()
        // Picking 4 stars shows its word, "Хорошо", before sending, and the word stays after the
        // thanks.
        compose.onNodeWithText("Хорошо").assertExists()
        compose.onNodeWithText("Отправить оценку").performClick()
        awaitText("Спасибо за оценку")
        compose.onNodeWithText("Хорошо").assertExists()
        assertEquals(4, session.api.orderLive(orderId).getJSONObject("rating").getInt("score"))
    }

    @Test fun demoModeRendersAPhaseAndAnOverlayWithoutTheService() {
        compose.setContent {
            // The demo order id, together with the demo phase and overlay, renders a trip and the
            // cancel sheet without any order on the service.
            MarkTheme { LiveTripScreenIos(session, "passenger-map-demo", passengerDemo = "trip", passengerDemoOverlay = "cancel") }
        }
        awaitText("В пути ещё 24 мин")
        compose.onNodeWithText("Иван Петров").assertExists()
        awaitText("Отменить заказ?")

        // Set so the demo cancel has an order id to clear.
        session.passengerOrderId = "passenger-map-demo"
        compose.onNodeWithText("Подтвердить отмену").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Отменить заказ?").fetchSemanticsNodes().isEmpty() }
        assertNull(session.passengerOrderId)
        // The demo cancel clears the id without signing anyone in.
        assertTrue(!session.loggedIn)
    }

    @Test fun theDetailsSheetOpensFromTheBarDialsTheDriverAndClosesWithADownwardDrag() {
        val orderId = passengerOrder()
        driverTakes(orderId)
        show(orderId)
        awaitText("мин приедет")
        openDetails()
        tap("Связаться с водителем")
        assertEquals("tel:$DEMO_PHONE", shadowOf(app).nextStartedActivity.dataString)

        // A 300 px downward drag from the middle of the details sheet closes it and returns to the
        // arrival line.
        compose.onNodeWithText("Маршрут").performTouchInput { swipeDown(startY = centerY, endY = centerY + 300f) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Маршрут").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("мин приедет", substring = true).assertExists()
    }

    @Test fun aNewDestinationShowsItsFareAndConfirmedIsTheTripsDestination() {
        val orderId = passengerOrder()
        riding(orderId)
        tap("Кослан")
        pick("Мира", "Улица Мира, 8")
        awaitText("Изменить адрес")
        // The fare straight from Усогорск to the new place (63.4612, 48.8862), with no stops in
        // between.
        awaitText(fare(63.4612, 48.8862))

        compose.onNodeWithText("Подтвердить адрес").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Изменить адрес").fetchSemanticsNodes().isEmpty() }
        // After confirming, the service stores the new destination and the screen shows it.
        assertEquals("Улица Мира, 8", session.api.orderLive(orderId).getString("destination"))
        compose.onNodeWithText("Улица Мира, 8").assertExists()
    }

    /**
     * Labels of the order's stored stops, in route order.
     */
    private fun stopLabels(orderId: String) = session.api.orderLive(orderId).getJSONObject("order").getJSONArray("route_stops")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("label") } }

    @Test fun aStopIsAddedAndTheCurrentOneRemovedEachAfterShowingItsFare() {
        val orderId = passengerOrder()
        val place = JSONObject().put("label", "АЗС «Лукойл»").put("latitude", 63.4402).put("longitude", 48.735)
        // The fuel-station stop is previewed and stored before any driver takes the order.
        session.api.changeStop(orderId, session.api.previewStop(orderId, place))
        riding(orderId)
        compose.onNodeWithContentDescription("Добавить остановку").performClick()
        pick("Школьная", "Школьная улица, 11")
        // The new fare runs via the fuel station, then via the new Школьная stop (63.4579,
        // 48.8815), then to Кослан.
        awaitText(fare(63.456, 48.894, 63.4402 to 48.735, 63.4579 to 48.8815))
        compose.onNodeWithText("Подтвердить").performClick()
        // Both stops are stored on the order.
        compose.waitUntil(10_000) { stopLabels(orderId).size == 2 }
        // The sheet has closed and the route shows the new stop.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Подтвердить").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Школьная улица, 11").fetchSemanticsNodes().isNotEmpty()
        }

        // The first stop not yet reached carries the "×"; its sheet names it and prices the route without it.
        compose.onNodeWithContentDescription("Убрать остановку").performScrollTo().performClick()
        // The removal sheet opens under its own title.
        awaitText("Убрать остановку")
        // The route priced without the fuel station.
        awaitText(fare(63.456, 48.894, 63.4579 to 48.8815))
        // The station's label shows twice, once in the route and once in the removal sheet.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("АЗС «Лукойл»").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Подтвердить").performClick()
        // Only the new stop remains stored.
        compose.waitUntil(10_000) { stopLabels(orderId) == listOf("Школьная улица, 11") }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("АЗС «Лукойл»").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aStopRemovalTheServiceRefusesShowsItsMessage() {
        val orderId = passengerOrder()
        val place = JSONObject().put("label", "АЗС «Лукойл»").put("latitude", 63.4402).put("longitude", 48.735)
        session.api.changeStop(orderId, session.api.previewStop(orderId, place))
        val d = driverTakes(orderId)
        for (step in listOf("arrived", "start")) d.tripStep(orderId, step)
        // The car passes the stop, so there is none left to remove.
        d.driverPing(Location("gps").apply { latitude = 63.4402; longitude = 48.735; accuracy = 5f })
        show(orderId)
        awaitText("В пути ещё")
        openDetails()

        compose.onNodeWithContentDescription("Убрать остановку").performScrollTo().performClick()
        awaitText("Остановка уже пройдена")
        // When the service refuses, only the message shows and there is no button to confirm.
        compose.onNodeWithText("Подтвердить").assertDoesNotExist()
    }

    @Test fun paymentChangedToTransferIsStoredOnTheOrder() {
        val orderId = passengerOrder()
        show(orderId)
        awaitText("Ищем машину")
        openDetails()
        // Tapping the current method, cash, opens the payment sheet.
        tap("Наличные")
        awaitText("Способ оплаты")
        compose.onNodeWithText("Перевод водителю").performClick()
        compose.onNodeWithText("Готово").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Способ оплаты").fetchSemanticsNodes().isEmpty() }
        // The change is stored on the order as "DRIVER_TRANSFER".
        assertEquals("DRIVER_TRANSFER", session.api.orderLive(orderId).getJSONObject("order").getString("payment_method"))
    }

    @Test fun theSupportSheetSendsAMessageAboutTheOrder() {
        val orderId = passengerOrder()
        show(orderId)
        awaitText("Ищем машину")
        openDetails()
        tap("Помощь с заказом")
        awaitText("Поможем с поездкой")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Водитель не видит подъезд")
        compose.onNodeWithText("Отправить").performClick()
        // Waits until the service holds exactly one support message for this order.
        compose.waitUntil(10_000) { session.api.accountSupport(orderId).getJSONArray("messages").length() == 1 }
        assertEquals("Водитель не видит подъезд", session.api.accountSupport(orderId).getJSONArray("messages").getJSONObject(0).getString("text"))
    }

    @Test fun withTwoActiveOrdersThePickerListsBothAndSwitches() {
        val orderId = passengerOrder()
        // A second order from Усогорск to Благоево, so the passenger has two active trips.
        val quote = session.api.quotePoints(63.4303, 48.7088, 63.3921, 47.9052, "Усогорск", "Благоево")
        val other = session.api.createOrder(quote.getString("id")).getString("id")
        session.passengerOrderId = orderId
        compose.setContent { MarkTheme { session.passengerOrderId?.let { LiveTripScreenIos(session, it) } } }
        awaitText("Ищем машину")
        openDetails()
        // The active-trips row appears only after a wait, so the test waits up to 5 s before
        // tapping it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Активные поездки").fetchSemanticsNodes().isNotEmpty() }
        tap("Активные поездки")
        awaitText("Усогорск → Благоево")
        // Both trips are listed by their pickup and destination.
        compose.onNodeWithText("Усогорск → Кослан").assertExists()

        compose.onNodeWithText("Усогорск → Благоево").performClick()
        compose.waitUntil(10_000) { session.passengerOrderId == other }
        // The old trip's route disappears once the screen follows the switched id.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Усогорск → Кослан").fetchSemanticsNodes().isEmpty() }
    }
}
