package ru.callerex.app.ui.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.TestHost.DEMO_PASSWORD
import ru.callerex.app.ui.theme.MarkTheme
import ridestub.RideService

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var rides: RideService
    private lateinit var session: SessionViewModel

    @Before fun open() {
        rides = TestHost.start()
        session = SessionViewModel(ApplicationProvider.getApplicationContext())
        compose.setContent { MarkTheme { LoginScreen(session) } }
    }

    /**
     * The index counts editable nodes in semantics order, so it shifts if a form gains or loses a
     * field.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]
    private fun type(vararg values: String) = values.forEachIndexed { i, v -> field(i).performTextInput(v) }
    /**
     * Clears the field first, because performTextInput appends to what is already there.
     */
    private fun retype(index: Int, value: String) = field(index).run { performTextClearance(); performTextInput(value) }
    /**
     * Scrolls first, so buttons below the visible area can still be clicked.
     */
    private fun tap(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Being logged in is not enough: the wait also needs authTransitioning to be false, so the
     * next step sees the settled screen.
     */
    private fun awaitSignedIn() = compose.waitUntil(10_000) { session.loggedIn && !session.authTransitioning }

    @Test fun signsInByPhoneAndByEmail() {
        // The number is pasted whole, with its trunk 8.
        type("8 999 000-00-01", DEMO_PASSWORD)
        tap("Войти")
        awaitSignedIn()
        assertEquals(TestHost.DEMO_PHONE, session.phone)

        session.logout()
        // Only the identifier is replaced, so the test relies on the password field still holding
        // its text after logout. The address has capitals and must still reach the demo account.
        retype(0, "Ivan.Petrov@example.com")
        tap("Войти")
        awaitSignedIn()
        assertEquals(TestHost.DEMO_PHONE, session.phone)
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        type("9990000001", "not-the-password")
        tap("Войти")
        awaitText("Неверный телефон или пароль")
        assertFalse(session.loggedIn)
    }

    @Test fun registeringTwoPhonesInARowMakesTwoAccounts() {
        tap("Регистрация")
        val first = TestHost.newPhone()
        // Registration fields in order: phone without +7, email, password, repeated password.
        type(first.removePrefix("+7"), "a$first@example.com", "password-1", "password-1")
        tap("Создать аккаунт")
        awaitSignedIn()
        val firstId = session.userId

        session.logout()
        val second = TestHost.newPhone()
        // Only the phone and email change; both password fields keep password-1.
        retype(0, second.removePrefix("+7"))
        retype(1, "b$second@example.com")
        tap("Создать аккаунт")
        awaitSignedIn()
        assertEquals(second, session.phone)
        assertNotEquals(firstId, session.userId)
    }

    /**
     * Each fix appends to a field and exposes the next check. 6 digits give the format error.
     * Appending 7890 makes 10 digits, so the 5-character password fails next. Appending -long to
     * the first password makes it 10 characters and leaves only the mismatch with "short".
     */
    @Test fun registrationRejectsABadPhoneAShortPasswordAndAMismatch() {
        tap("Регистрация")
        type("912345", "x@example.com", "short", "short")
        tap("Создать аккаунт")
        awaitText("Введите телефон в формате +7 (999) 123-45-67.")

        field(0).performTextInput("7890")
        tap("Создать аккаунт")
        awaitText("Пароль: не короче 8 символов.")

        field(2).performTextInput("-long")
        tap("Создать аккаунт")
        awaitText("Пароли не совпадают.")
        assertFalse(session.loggedIn)
    }

    @Test fun recoveryStepsEndSignedInWithTheNewPassword() {
        val phone = TestHost.newPhone()
        val email = "r$phone@example.com"
        runBlocking { session.register(phone, email, "password-1") }
        session.logout()

        tap("Забыли пароль?")
        type(phone.removePrefix("+7"), email)
        tap("Получить код")
        awaitText("Код из письма")
        val code = rides.outbox.last { it.to == email }.code

        // The wrong code is the real one plus one, wrapped below 1 000 000 and padded to six
        // digits, e.g. 999999 becomes 000000.
        type(((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        tap("Подтвердить код")
        awaitText("Неверный код")
        compose.onNodeWithText("Код из письма").assertExists()

        // On the code step, the code box is the first editable node.
        retype(0, code)
        tap("Подтвердить код")
        awaitText("Сохранить и войти")
        type("password-2", "password-2")
        tap("Сохранить и войти")
        awaitSignedIn()

        session.logout()
        runBlocking { session.login(phone, "password-2") }
        assertTrue(session.loggedIn)
    }
}
