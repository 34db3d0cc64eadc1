package ru.callerex.app.ui.account

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.network.ApiException
import ru.callerex.app.network.MarkApi
import ru.callerex.app.ui.navigation.AppPage

/**
 * Password of every account these tests register; the settings and deletion tests sign in again
 * with it.
 */
internal const val PW = "password-1"

/**
 * Passes once at least one node matches and fails the test after 15 000 ms; it checks presence in
 * the tree, not visibility.
 */
internal fun ComposeContentTestRule.await(matcher: SemanticsMatcher) =
    waitUntil(15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * With substring true a partial match is enough, e.g. "old." finds the whole email shown in the
 * settings form.
 */
internal fun ComposeContentTestRule.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring))

/** Clicks the clickable node showing text (headers may show the same words). */
internal fun ComposeContentTestRule.click(text: String) =
    onNode(hasText(text) and hasClickAction()).performClick()

/**
 * Finds the editable node by its label and replaces its whole content, so text already in the
 * field is dropped, not appended to.
 */
internal fun ComposeContentTestRule.type(label: String, value: String) =
    onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

/** A fresh passenger account signed in through the session. */
internal fun passenger(app: Application, email: String = ""): SessionViewModel =
    SessionViewModel(app).also { runBlocking { it.register(TestHost.newPhone(), email, PW) } }

/**
 * Runs with a 2000 dp screen height; no test here scrolls before it clicks or types.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * page is Compose state: a change from the test or from AccountScreen's callbacks recomposes
     * the content set in open(), and null renders nothing.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var page by mutableStateOf<AppPage?>(null)

    /** Orders placed by the test, cancelled after it so no other test's driver gets them. */
    private val placed = mutableListOf<Pair<MarkApi, String>>()

    @Before fun host() { TestHost.start() }

    /**
     * runCatching ignores a refused cancel, e.g. for an order already cancelled in the test, so
     * the remaining orders are still cancelled.
     */
    @After fun cancelOrders() { placed.forEach { (api, id) -> runCatching { api.cancelOrder(id) } } }

    /** A passenger order from Usogorsk to Koslan, labelled "Усогорск → Кослан" in the history. */
    private fun order(api: MarkApi): String =
        api.createOrder(api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан").getString("id"))
            .getString("id").also { placed.add(api to it) }

    /**
     * The content is set only once; every later page change goes through page, not through another
     * setContent.
     */
    private fun open(session: SessionViewModel, start: AppPage) {
        page = start
        compose.setContent {
            // onBack clears page, which removes the screen; the deletion test relies on this when
            // it checks that page is null.
            page?.let { AccountScreen(it, session, onBack = { page = null }, onOpenPage = { next -> page = next }) }
        }
    }

    /** A fresh account with an approved car, signed in and switched to driver mode. */
    private fun driver(): Pair<SessionViewModel, MarkApi> {
        val phone = TestHost.newPhone()
        val api = MarkApi().apply { setToken(register(phone, "", PW).getString("token")) }
        api.submitDriverVehicle("Lada Vesta", "А 777 АА 11", "2021")
        TestHost.rides.approveVehicle(phone)
        val session = SessionViewModel(app)
        runBlocking { session.login(phone, PW) }
        session.switchRole("DRIVER")
        // switchRole takes effect on the main looper, so the looper is idled until role reads
        // DRIVER.
        TestHost.awaitMain { session.role == "DRIVER" }
        return session to api
    }

    /**
     * The saved name is checked on screen and in the session, the car skin through the service's
     * account settings, and the new password through two fresh logins: the old password must fail
     * with the service's message and the new one must succeed.
     */
    @Test fun settingsAreSavedAndReadBackAndTheNewPasswordSignsIn() {
        val session = passenger(app, "old.${System.nanoTime()}@example.com")
        open(session, AppPage.Settings)
        compose.awaitText("old.", substring = true)
        compose.type("Имя", "Анна Смирнова")
        compose.onNodeWithContentDescription("skin_03").performClick()
        compose.type("Новый пароль", "new-secret-9")
        compose.type("Повторите пароль", "new-secret-9")
        compose.click("Сохранить")
        compose.awaitText("Данные сохранены")
        TestHost.awaitMain { session.displayName == "Анна Смирнова" }

        // Clearing page and waiting for idle disposes of the settings page, so the name must show
        // again after the page is rebuilt.
        page = null
        compose.waitForIdle()
        page = AppPage.Settings
        compose.awaitText("Анна Смирнова")
        assertEquals("skin_03", session.api.accountSettings().getString("map_car_skin"))
        val next = SessionViewModel(app)
        runBlocking { next.login(session.phone, PW) }
        assertEquals("Неверный телефон или пароль", next.error)
        runBlocking { next.login(session.phone, "new-secret-9") }
        // The session's error is the assertion message, so a failed login reports its reason.
        assertTrue(next.error, next.loggedIn)
    }

    /**
     * Mismatched new passwords make the save fail; the fields must still hold what was typed,
     * which the toggle then shows as plain text.
     */
    @Test fun aRefusedSaveShowsTheServicesMessageAndKeepsThePasswords() {
        open(passenger(app), AppPage.Settings)
        compose.type("Имя", "Анна")
        compose.type("Новый пароль", "new-secret-9")
        compose.type("Повторите пароль", "other-secret-9")
        compose.click("Сохранить")
        compose.awaitText("Пароли не совпадают")
        compose.click("Показать")
        compose.awaitText("other-secret-9")
    }

    @Test fun paymentChoiceIsSavedOnTheServiceAndInTheSession() {
        val session = passenger(app)
        open(session, AppPage.Payment)
        compose.click("Перевод водителю")
        // The wait on the session flag lets the click's save finish before the service's stored
        // value is read.
        compose.waitUntil(5_000) { !session.paymentCash }
        assertEquals("DRIVER_TRANSFER", session.api.accountSettings().getString("preferred_payment"))
        compose.click("Наличные")
        compose.waitUntil(5_000) { session.paymentCash }
        assertEquals("CASH", session.api.accountSettings().getString("preferred_payment"))
    }

    /**
     * The new order is still searching, so its history row shows the route label together with a
     * status that contains "Поиск машины".
     */
    @Test fun tripsListShowsTheOrderJustPlaced() {
        val session = passenger(app)
        order(session.api)
        open(session, AppPage.Trips)
        compose.awaitText("Усогорск → Кослан")
        compose.awaitText("Поиск машины", substring = true)
    }

    /**
     * Uses a session that never signed in; both the articles and the tariffs are checked on screen
     * and through page, which onOpenPage sets.
     */
    @Test fun infoOpensAnArticleAndTheTariffsOfBothDistricts() {
        open(SessionViewModel(app), AppPage.Info)
        compose.awaitText("Правила сервиса")
        compose.click("Правила сервиса")
        compose.awaitText("Водитель ждёт бесплатно 3 минуты", substring = true)
        assertEquals(AppPage.Article("rules", "Правила сервиса"), page)

        page = AppPage.Info
        compose.click("Тарифы")
        compose.awaitText("Тарифы · Удорский район")
        compose.awaitText("Тарифы · Москва")
        assertEquals(AppPage.Tariffs, page)
    }

    /**
     * Completes a whole trip through the API: a second account orders, the driver goes online next
     * to the pickup, accepts the offer and steps through arrived, start and finish. The screen
     * must show one order and the same earnings and commission the service reports, at a 10 %
     * rate.
     */
    @Test fun driverStatisticsShowTheCompletedTrip() {
        val (session, api) = driver()
        val rider = MarkApi().apply { setToken(register(TestHost.newPhone(), "", PW).getString("token")) }
        val id = order(rider)
        api.driverOnline(63.431, 48.71)
        api.acceptOffer(api.driverLive().getJSONObject("offer").getInt("id"))
        listOf("arrived", "start", "finish").forEach { api.tripStep(id, it) }
        api.driverOffline()
        val stats = api.driverStatistics()

        open(session, AppPage.DriverStatistics)
        compose.awaitText("Заказов: 1 · Доход: ${stats.getString("earnings")}", substring = true)
        compose.awaitText("${stats.getString("commission")} · 10 %")
    }

    /**
     * The vehicle approved in driver() shows as checked; a changed make sent for checking moves it
     * back to review, and the service stores the new text.
     */
    @Test fun aResubmittedVehicleShowsAsUnderReview() {
        val (session, api) = driver()
        open(session, AppPage.Settings)
        compose.awaitText("Автомобиль проверен")
        compose.type("Марка и модель", "Kia Rio, серый")
        compose.click("Отправить на проверку")
        compose.awaitText("Данные отправлены")
        compose.awaitText("Автомобиль на проверке")
        assertEquals("Kia Rio, серый", api.driverVehicle().getString("make_model"))
    }

    /**
     * The chooser starts on the no-trip option; picking the order's row ties the message to that
     * order id, and accountSupport(id) returns it as the first message.
     */
    @Test fun supportMessageAboutAChosenTripAppearsInTheChat() {
        val session = passenger(app)
        val id = order(session.api)
        open(session, AppPage.Support)
        compose.click("Без поездки")
        compose.awaitText("Выбрать поездку")
        compose.await(hasText("Усогорск → Кослан") and hasClickAction())
        compose.click("Усогорск → Кослан")
        compose.type("Сообщение", "Забыл в машине зонт")
        compose.click("Отправить")
        // Excluding editable nodes skips the message field, which may still show the text, so the
        // wait ends only when the message appears in the chat.
        compose.await(hasText("Забыл в машине зонт") and !hasSetTextAction())
        val thread = session.api.accountSupport(id).getJSONArray("messages")
        assertEquals("Забыл в машине зонт", thread.getJSONObject(0).getString("message"))
    }

    /**
     * While the order is active, deletion is refused and the session stays signed in. Once the
     * order is cancelled, deletion signs out, onBack clears page, and logging in with the old
     * phone and password ends in ApiException.
     */
    @Test fun deletionIsRefusedDuringATripAndOtherwiseLogsOut() {
        val session = passenger(app)
        val phone = session.phone
        val id = order(session.api)
        open(session, AppPage.Settings)
        compose.click("Удалить аккаунт")
        compose.awaitText("Сначала завершите или отмените активную поездку")
        assertTrue(session.loggedIn)

        session.api.cancelOrder(id)
        compose.click("Удалить аккаунт")
        TestHost.awaitMain { !session.loggedIn }
        compose.waitForIdle()
        assertNull(page)
        val refused = runCatching { MarkApi().login(phone, PW) }.exceptionOrNull()
        assertTrue(refused is ApiException)
    }
}
