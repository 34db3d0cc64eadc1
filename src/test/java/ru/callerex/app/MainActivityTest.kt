/*
 * Drives MainActivity end to end under Robolectric, with TestHost.start run before each test. The
 * base class makes accounts through MarkApi and stores the token where the app reads it. It
 * launches the activity with string extras, holds Compose's clock while the splash shows, and
 * finds and taps nodes by their text. Every launched scenario and every order made through order()
 * is recorded, so the @After step can close and cancel them. The subclasses check which screen a
 * stored token, account role, push intent or debug extra leads to.
 */
package ru.callerex.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.callerex.app.location.DriverLocationService
import ru.callerex.app.network.MarkApi
import ru.callerex.app.notifications.MarkMessagingService

/**
 * The app as Android starts it: MainActivity through MarkRoot against the ride-service stand-in.
 * Each class below starts the activity once: Compose's test registry keeps only the first
 * activity of a JVM, and surefire gives each test class a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
abstract class MainActivityTest {
    /**
     * An empty rule launches no activity itself; it finds the one that ActivityScenario starts in
     * start().
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every scenario from start() is added here, so close() can finish each one even when a test
     * fails midway.
     */
    private val started = ArrayList<ActivityScenario<MainActivity>>()
    /**
     * Each order made through order() is kept with the MarkApi that created it, so teardown
     * cancels it with that account.
     */
    private val orders = ArrayList<Pair<MarkApi, String>>()

    @Before fun host() { TestHost.start() }

    /**
     * Scenarios are closed before any order is cancelled. Each cancel runs inside runCatching, so
     * an order that is already cancelled or finished does not fail the teardown.
     */
    @After fun close() {
        started.forEach(::finish)
        orders.forEach { (api, id) -> runCatching { api.cancelOrder(id, "test over") } }
    }

    /** A fresh account whose token is stored as the app stores it after a sign-in. */
    protected fun signedIn(driver: Boolean = false, store: Boolean = true): Pair<String, MarkApi> {
        // Every call registers a new phone, so tests never share an account.
        val phone = TestHost.newPhone()
        val api = MarkApi()
        val token = api.register(phone, "", PASSWORD).getString("token")
        api.setToken(token)
        if (driver) {
            // A driver account needs a vehicle submitted and then approved on the ride side before
            // it can work as a driver.
            api.submitDriverVehicle("Lada Vesta", "А001АА11", "2021")
            TestHost.rides.approveVehicle(phone)
        }
        // commit() writes synchronously, so the token is on disk before start() launches the
        // activity. With store = false the account exists, but the app starts signed out.
        if (store) securePreferences(app).edit().putString("token", token).commit()
        return phone to api
    }

    /**
     * A scenario that fails to close is ignored, so one bad close does not hide the test's own
     * result.
     */
    protected fun finish(scenario: ActivityScenario<MainActivity>) = runCatching { scenario.close() }

    /** Starts MainActivity with the extras; the splash stays until passSplash. */
    protected fun start(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        // The splash's orbit never ends, so Compose's clock is driven by hand while it shows.
        compose.mainClock.autoAdvance = false
        val intent = Intent(app, MainActivity::class.java)
        // Extras are strings only, which is all the demo, order-id and push extras in these tests
        // need.
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch<MainActivity>(intent).also { started += it }
    }

    protected fun passSplash() {
        // Each time awaitMain checks the condition, the paused clock moves 100 ms, so the splash
        // advances only while it is being polled. Once it is gone, automatic advance is restored
        // for the rest of the test.
        TestHost.awaitMain {
            compose.mainClock.advanceTimeBy(100)
            !shown(SPLASH)
        }
        compose.mainClock.autoAdvance = true
    }

    protected fun launch(vararg extras: Pair<String, String>) = start(*extras).also { passSplash() }

    /**
     * This counts matches rather than asserting on a single node, so it returns false instead of
     * throwing when the text is absent, and true when it appears more than once.
     */
    protected fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    protected fun await(text: String) = TestHost.awaitMain { shown(text) }
    /**
     * The node must carry both the text and a click action. Scrolling is tried first, but its
     * failure is ignored for nodes outside any scrollable container, so only the click itself can
     * fail the test.
     */
    protected fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).run {
        runCatching { performScrollTo() }
        performClick()
    }

    /** The burger is the top-left clickable on every root screen. */
    protected fun openDrawer() {
        // Of all clickable nodes, the one with the smallest top plus left wins. For example, a
        // node at top 10 and left 12 (sum 22) beats one at top 0 and left 300 (sum 300).
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val burger = nodes.indices.minBy { nodes[it].boundsInRoot.top + nodes[it].boundsInRoot.left }
        // The index comes from the earlier fetch and is applied to a fresh query of the same
        // matcher, so both queries must return the nodes in the same order.
        compose.onAllNodes(hasClickAction())[burger].performClick()
    }

    protected fun back(scenario: ActivityScenario<MainActivity>) {
        // The back press goes through the activity's dispatcher, as a system back would.
        // waitForIdle lets the layers recompose before the next check.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Hands the activity a push tap, as Android does for a singleTop activity. */
    protected fun push(scenario: ActivityScenario<MainActivity>, intent: Intent) = scenario.onActivity {
        // onNewIntent is protected, so it is called through reflection on the running instance,
        // without starting a new activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent)
    }

    protected fun order(api: MarkApi): String {
        // The order is quoted from fixed pickup and drop-off coordinates, then created from the
        // quote's id. It is recorded for cancellation in close().
        val quote = api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        return api.createOrder(quote.getString("id")).getString("id").also { orders += api to it }
    }

    /**
     * The fix's latitude and longitude equal the order pickup, and the location service test waits
     * for exactly this latitude.
     */
    protected fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 63.4303
        longitude = 48.7088
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    protected fun session(scenario: ActivityScenario<MainActivity>): SessionViewModel {
        lateinit var session: SessionViewModel
        // onActivity runs on the main thread and returns only after the block, so session is
        // assigned before it is returned. ViewModelProvider on the activity yields the same
        // instance the UI uses.
        scenario.onActivity { session = ViewModelProvider(it)[SessionViewModel::class.java] }
        return session
    }

    protected fun debuggable() {
        // Sets the debuggable flag on the running application. It must be called before launch for
        // the demo extras to count.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    protected companion object {
        const val PASSWORD = "password-1"
        const val SPLASH = "БОЛЬШЕ, ЧЕМ ТАКСИ"
    }
}

class GuestStartTest : MainActivityTest() {
    /**
     * start() without passSplash leaves the clock paused, so the splash can be seen before it is
     * passed.
     */
    @Test fun aGuestGoesFromTheSplashToTheOrderMap() {
        start()
        assertTrue(shown(SPLASH))
        passSplash()
        await("Войти и заказать")
    }
}

class DriverStartTest : MainActivityTest() {
    @Test fun aDriverStartsOnTheShift() {
        // The role is switched on the server before launch, so the stored session starts as a
        // driver.
        signedIn(driver = true).second.switchRole("DRIVER")
        launch()
        await("Вы не на линии")
    }
}

class PassengerStartTest : MainActivityTest() {
    @Test fun aPassengerWithAnActiveOrderStartsOnTheTrip() {
        // The order exists before launch, so the app opens on the searching trip, not on the order
        // map.
        order(signedIn().second)
        launch()
        await("Ищем машину")
    }
}

class DrawerAndBackTest : MainActivityTest() {
    @Test fun theDrawerOpensAPageAndBackClosesLayersInOrder() {
        signedIn()
        val scenario = launch()
        await("Заказать")
        openDrawer()
        await("Настройки")
        // The first back press closes the open drawer. The second back press, after a page was
        // opened from the drawer, returns to the order screen, and the drawer is already gone by
        // then.
        back(scenario)
        TestHost.awaitMain { !shown("Настройки") }

        openDrawer()
        tap("Поездки")
        await("Поездок пока нет")
        assertTrue(!shown("Настройки"))
        back(scenario)
        TestHost.awaitMain { !shown("Поездок пока нет") }
        await("Заказать")
    }
}

class RoleSwitchTest : MainActivityTest() {
    @Test fun switchingRoleFromTheDrawerSwapsTheRootScreen() {
        // The account can act as a driver but is not switched, so it starts on the passenger
        // screen, and the drawer's role items do the switching.
        signedIn(driver = true)
        launch()
        await("Заказать")
        openDrawer()
        tap("Войти как водитель")
        await("Вы не на линии")
        openDrawer()
        tap("Вернуться к заказу такси")
        await("Заказать")
    }
}

class LoginOverlayTest : MainActivityTest() {
    @Test fun theLoginOverlayClosesAfterSignIn() {
        // Stored with store = false, so the app starts as a guest, and this account is signed in
        // by typing its phone and password.
        val (phone, _) = signedIn(store = false)
        launch()
        await("Войти и заказать")
        tap("Войти и заказать")
        await("Вход")
        compose.onNodeWithContentDescription("Назад").performClick()
        TestHost.awaitMain { !shown("Вход") }
        tap("Войти и заказать")
        await("Вход")
        // The first text field takes the phone without its +7 prefix; the second takes the
        // password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone.removePrefix("+7"))
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(PASSWORD)
        tap("Войти")
        TestHost.awaitMain { !shown("Вход") }
        await("Заказать")
    }
}

class PushOrderTest : MainActivityTest() {
    @Test fun aPushOpensAnActiveOrderAndACancelledOneClosesIt() {
        val id = order(signedIn().second)
        val scenario = launch()
        await("Ищем машину")

        // A push carrying status CANCELLED for the open order must clear passengerOrderId. The
        // same push without a status then opens the order again.
        push(scenario, Intent(app, MainActivity::class.java).putExtra("order_id", id).putExtra("status", "CANCELLED"))
        TestHost.awaitMain { session(scenario).passengerOrderId == null }
        push(scenario, Intent(app, MainActivity::class.java).putExtra("order_id", id))
        TestHost.awaitMain { session(scenario).passengerOrderId == id }
        await("Ищем машину")
    }
}

class ServicesTest : MainActivityTest() {
    @Test fun aNewPushTokenIsRegisteredWithTheService() {
        val (phone, _) = signedIn()
        // onNewToken is called directly on a created service, and the check is that the token
        // reaches the device list kept for this phone.
        Robolectric.buildService(MarkMessagingService::class.java).create().get().onNewToken("push-token-1")
        TestHost.awaitMain { "push-token-1" in TestHost.rides.devicesOf(phone) }
    }

    @Test fun theLocationServicePingsWithFixesAndStops() {
        val (_, api) = signedIn(driver = true)
        api.driverOnline(63.40, 48.60)
        // The fine-location permission and an enabled GPS provider with a simulated fix are set up
        // before the service is created, so the service can read a position at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(fix())
        }
        val service = Robolectric.buildService(DriverLocationService::class.java).create()
        try {
            TestHost.awaitMain { api.driverLive().optJSONObject("position")?.optDouble("latitude") == 63.4303 }
            // ACTION_STOP is delivered through startCommand, and the service must stop itself. The
            // finally block destroys it and takes the driver offline even when the checks fail.
            service.withIntent(Intent(app, DriverLocationService::class.java).setAction(DriverLocationService.ACTION_STOP))
                .startCommand(0, 1)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            service.destroy()
            api.driverOffline()
        }
    }
}

/** The MARK_* demo extras count only in a debuggable run. */
class DemoExtrasIgnoredTest : MainActivityTest() {
    @Test fun aReleaseRunIgnoresTheDemoExtras() {
        // No debuggable() call here, so both demo extras must be ignored: the guest screen shows,
        // and the trip text does not.
        launch("MARK_DRIVER_DEMO" to "trip", "MARK_LIVE_MAP_DEMO" to "passenger")
        await("Войти и заказать")
        assertTrue(!shown("В пути"))
    }
}

class DriverDemoTest : MainActivityTest() {
    @Test fun showsTheDriverDemo() {
        debuggable()
        launch("MARK_DRIVER_DEMO" to "trip")
        await("В пути")
    }
}

class LiveMapDemoTest : MainActivityTest() {
    @Test fun showsTheLiveMapDemo() {
        debuggable()
        launch("MARK_LIVE_MAP_DEMO" to "passenger")
        await("В пути ещё 9 мин")
    }
}

class PassengerDemoTest : MainActivityTest() {
    @Test fun showsThePassengerDemoWithItsOverlay() {
        debuggable()
        launch("MARK_PASSENGER_MAP_DEMO" to "arrived", "MARK_PASSENGER_MAP_DEMO_OVERLAY" to "cancel")
        await("Водитель на месте")
        await("Отменить заказ?")
    }
}

class ReturnToRideTest : MainActivityTest() {
    @Test fun backToTheOpenRideFromAnotherCar() {
        order(signedIn().second)
        launch()
        await("Ищем машину")
        compose.onNodeWithContentDescription("Заказать ещё такси").performClick()
        await("К поездке")
        TestHost.awaitMain { !shown("Ищем машину") }
        tap("К поездке")
        await("Ищем машину")
    }
}

class OpenOrderExtraTest : MainActivityTest() {
    @Test fun theGivenOrderOpensRatherThanTheNewest() {
        // The driver is online next to the pickup, so the first order is offered to it and
        // accepted. store = false keeps the passenger's token as the stored one.
        val driver = signedIn(driver = true, store = false).second.apply { driverOnline(63.431, 48.71) }
        val api = signedIn().second
        val older = order(api)
        driver.acceptOffer(driver.driverLive().getJSONObject("offer").getInt("id"))
        // This newer order stays unaccepted, so without the extra the app could open it instead.
        order(api)
        debuggable()
        val scenario = launch("MARK_OPEN_ORDER_ID" to older)
        TestHost.awaitMain { compose.onAllNodesWithText("мин приедет", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The session must point at the older order, and the searching text must be absent, so the
        // newer order was not opened as well.
        assertTrue(session(scenario).passengerOrderId == older && !shown("Ищем машину"))
    }
}
