/*
 * Compose screen that handles sign-in, registration and a three-step password recovery, all driven
 * by one mutable mode value. LoginScreen keeps every field's text, a local error and a sending
 * flag in remembered state, and picks the title, subtitle, button label and visible fields from
 * the mode. A button press launches submitLogin in a coroutine with the values as they are at that
 * moment. submitLogin validates them for the current mode, calls the matching SessionViewModel
 * suspend method, writes errors back through setter lambdas and moves through the recovery steps
 * with setMode. SwitchLinks changes the mode directly, clearing both error sources and resetting
 * the phone text.
 */
package ru.callerex.app.ui.auth

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.callerex.app.R
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.MarkLogo
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad
import ru.callerex.app.ui.theme.markWarn
import ru.callerex.app.ui.theme.markWarnBg

/**
 * The screen's whole state lives here as remembered values, so it survives recomposition but not
 * leaving composition. Nothing outside this function reads it except through the lambdas passed to
 * submitLogin.
 */
@Composable
fun LoginScreen(session: SessionViewModel, onBack: () -> Unit = {}) {
    // mode drives every branch below. It starts at Login and changes only through SwitchLinks or
    // the setMode callback that submitLogin calls after a successful recovery step.
    var mode by remember { mutableStateOf(LoginMode.Login) }
    // The phone text starts as the "+7" prefix and is reset to it on every link switch. Email,
    // password, repeat and code keep their text across modes.
    var phone by remember { mutableStateOf("+7") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordRepeat by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var deviceKey by remember { mutableStateOf("") }
    var dialCode by remember { mutableStateOf("") }
    // error is the screen-local message. It takes precedence over session.error in the warning box
    // below.
    var error by remember { mutableStateOf<String?>(null) }
    // sending is true while submitLogin runs. It disables the primary button, so a second tap
    // can't start another request on top of the first.
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val softwareKeyboard = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    // phonePolicy is passed only to the Login field, which accepts either a phone or an email.
    // Register and Recover pass STRICT to their fields directly.
    val phonePolicy = if (mode == LoginMode.Login) MarkPhone.Mode.EITHER else MarkPhone.Mode.STRICT
    // firstFieldFocus is attached only to the phone field of Login, Register and Recover. That is
    // why the focus effect below acts only in those three modes.
    val firstFieldFocus = remember { FocusRequester() }

    // Keep system autofill off this screen and resize for the keyboard; both are restored on dispose.
    DisposableEffect(view) {
        // The old value is captured before it is overwritten, so onDispose can restore it when the
        // screen leaves composition or the view changes.
        val previousImportantForAutofill = view.importantForAutofill
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        ViewCompat.setImportantForAutofill(
            view,
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        )
        // window is null when the view's context is not an Activity. In that case the soft-input
        // mode is neither changed nor restored.
        val window = (view.context as? Activity)?.window
        val previousSoftInputMode = window?.attributes?.softInputMode
        // ADJUST_RESIZE shrinks the window for the keyboard. Together with imePadding and
        // verticalScroll on the root column, this keeps the fields and button reachable above it.
        // STATE_VISIBLE asks for the keyboard when the screen is entered.
        window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        onDispose {
            view.importantForAutofill = previousImportantForAutofill
            // The soft-input mode is restored only when a previous value could be read, which
            // never happens without a window.
            previousSoftInputMode?.let { window?.setSoftInputMode(it) }
        }
    }

    // The effect re-runs on every mode change and cancels a previous run whose delay is still
    // pending.
    LaunchedEffect(mode) {
        if (mode in setOf(LoginMode.Login, LoginMode.Register, LoginMode.Recover)) {
            // The delay gives the newly chosen branch time to compose and attach firstFieldFocus
            // to its field. requestFocus throws if the requester is not attached, and runCatching
            // absorbs that and any keyboard failure, so the effect ends quietly instead.
            delay(120)
            runCatching {
                firstFieldFocus.requestFocus()
                softwareKeyboard?.show()
            }
        }
    }

    // These when expressions have no else branch. Adding a LoginMode value therefore fails to
    // compile here until it has a title, a subtitle and a button label.
    val title = when (mode) {
        LoginMode.Login -> "Вход"
        LoginMode.Register -> "Регистрация"
        LoginMode.Recover -> "Восстановление"
        LoginMode.RecoverCode -> "Код из письма"
        LoginMode.RecoverPassword -> "Новый пароль"
    }
    val subtitle = when (mode) {
        LoginMode.Login -> "Телефон или почта, и пароль, который вы придумали."
        LoginMode.Register -> "Телефон, почта и пароль. Код по СМС не нужен."
        LoginMode.Recover -> "Введите телефон и почту аккаунта. Мы отправим на почту код подтверждения."
        LoginMode.RecoverCode -> "Если телефон и почта совпали с аккаунтом, письмо с шестизначным кодом уже отправлено. Код действует 5 минут."
        LoginMode.RecoverPassword -> "Код подтверждён. Придумайте новый пароль для входа в MARK."
    }
    val action = when (mode) {
        LoginMode.Login -> "Войти"
        LoginMode.Register -> "Создать аккаунт"
        LoginMode.Recover -> "Получить код"
        LoginMode.RecoverCode -> "Подтвердить код"
        LoginMode.RecoverPassword -> "Сохранить и войти"
    }
    // Unlike the expressions above, heroHint has an else branch, so every recovery mode and any
    // new mode shows the second text.
    val heroHint = when (mode) {
        LoginMode.Login -> "Больше, чем такси"
        LoginMode.Register -> "Больше, чем такси"
        else -> "Один аккаунт"
    }

    // Modifier order matters here. The system bar and IME paddings come before verticalScroll, so
    // the scrollable area is only the space left above the keyboard and bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is a 44 dp tappable surface that calls onBack.
            Surface(
                onClick = onBack,
                shape = RoundedCornerShape(14.dp),
                color = markField,
                modifier = Modifier.size(44.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = markInk, modifier = Modifier.padding(10.dp))
            }
            Spacer(Modifier.weight(1f))
            MarkLogo(width = 140.dp)
            Spacer(Modifier.weight(1f))
            // This spacer matches the back button's 44 dp width. With the two equal-weight spacers
            // around it, the logo ends up centered in the row rather than in the space after the
            // button.
            Spacer(Modifier.size(44.dp))
        }

        Spacer(Modifier.height(10.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hero area has a fixed 178 dp height, and ContentScale.Crop fills it whatever the
            // drawable's aspect ratio.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(178.dp),
            ) {
                Image(
                    painter = painterResource(R.drawable.mark_arrival_city),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // The first padding is the 16 dp margin outside the pill, because it comes before
                // background. The padding after background is the pill's inner spacing.
                Text(
                    heroHint,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp)
                        .background(markInk.copy(alpha = 0.92f), RoundedCornerShape(50))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = Color.White,
                    fontFamily = markManrope,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 14.sp,
                )
            }

            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The step row appears only in the three recovery modes. For example, in
                // RecoverCode the first dot is done, the second is active and the third is
                // neither.
                if (mode == LoginMode.Recover || mode == LoginMode.RecoverCode || mode == LoginMode.RecoverPassword) {
                    Row(
                        modifier = Modifier.padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        StepDot(active = mode == LoginMode.Recover, done = mode == LoginMode.RecoverCode || mode == LoginMode.RecoverPassword)
                        StepDot(active = mode == LoginMode.RecoverCode, done = mode == LoginMode.RecoverPassword)
                        StepDot(active = mode == LoginMode.RecoverPassword, done = false)
                    }
                }
                // The top padding is smaller in recovery modes because the step row above already
                // adds 16 dp.
                Text(
                    title,
                    modifier = Modifier.padding(top = if (mode == LoginMode.Login || mode == LoginMode.Register) 18.dp else 8.dp),
                    color = markInk,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope,
                )
                Text(
                    subtitle,
                    color = markRoad,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = markManrope,
                )

                (error ?: session.error)?.let {
                    // The box is hidden only when both the local error and session.error are null.
                    Text(
                        it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(markWarnBg, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        color = markWarn,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = markManrope,
                    )
                }

                when (mode) {
                    LoginMode.Login -> {
                        // In Login this single field takes a phone or an email under the EITHER
                        // policy. Its text reaches completeLogin trimmed but not normalized.
                        MarkPhoneField(
                            value = phone,
                            onValueChange = { phone = it },
                            mode = phonePolicy,
                            label = "Телефон или почта",
                            focusRequester = firstFieldFocus,
                        )
                        MarkField(
                            "Пароль",
                            password,
                            { password = it },
                            secure = true,
                        )
                    }
                    LoginMode.Register -> {
                        MarkPhoneField(
                            phone,
                            { phone = it },
                            MarkPhone.Mode.STRICT,
                            "Телефон",
                            focusRequester = firstFieldFocus,
                        )
                        MarkField(
                            "Почта",
                            email,
                            { email = it },
                            keyboardType = KeyboardType.Email,
                            placeholder = "name@mail.ru",
                        )
                        MarkField("Пароль", password, { password = it }, secure = true)
                        MarkField("Пароль ещё раз", passwordRepeat, { passwordRepeat = it }, secure = true)
                    }
                    LoginMode.Recover -> {
                        MarkPhoneField(
                            phone,
                            { phone = it },
                            MarkPhone.Mode.STRICT,
                            "Телефон",
                            focusRequester = firstFieldFocus,
                        )
                        MarkField(
                            "Почта",
                            email,
                            { email = it },
                            keyboardType = KeyboardType.Email,
                            placeholder = "name@mail.ru",
                        )
                    }
                    LoginMode.RecoverCode -> {
                        MarkField(
                            "Код подтверждения",
                            code,
                            {
                                // Non-digits are dropped before the length cap. For example,
                                // pasting "12 34-56 78" keeps "12345678" and then stores "123456".
                                code = it.filter(Char::isDigit).take(6)
                            },
                            keyboardType = KeyboardType.Number,
                            placeholder = "000000",
                        )
                    }
                    LoginMode.RecoverPassword -> {
                        MarkField("Новый пароль", password, { password = it }, secure = true)
                        MarkField("Пароль ещё раз", passwordRepeat, { passwordRepeat = it }, secure = true)
                    }
                }

                // busy is read once per composition. While a request runs, the button shows an
                // ellipsis instead of the action label and ignores taps.
                val busy = sending
                MarkPrimaryButton(
                    if (busy) "…" else action,
                    enabled = !busy,
                ) {
                    // Clearing focus first ends editing and hides the keyboard before the request
                    // starts.
                    focusManager.clearFocus()
                    // The lambda passes the mode and field values as they are at tap time. Edits
                    // made while the request is running don't reach this call.
                    scope.launch {
                        submitLogin(
                            session = session,
                            setSending = { sending = it },
                            setError = { error = it },
                            mode = mode,
                            setMode = { mode = it },
                            phone = phone,
                            password = password,
                            passwordRepeat = passwordRepeat,
                            email = email,
                            deviceKey = deviceKey,
                            dialCode = dialCode,
                            code = code,
                        )
                    }
                }

                // Switching modes clears both error sources, so a message from the previous mode
                // doesn't linger. It resets only the phone, so "request code again" requires
                // retyping the phone number.
                SwitchLinks(
                    mode = mode,
                    onSwitch = { next ->
                        mode = next
                        error = null
                        session.error = null
                        phone = "+7"
                    },
                )
            }
        }
    }
}

/**
 * StepDot draws one recovery progress marker. Active dots are 28 dp wide and the others 12 dp.
 * Done and active dots are filled with the accent color and outlined, and pending dots are plain
 * field-colored with no border.
 */
@Composable
private fun StepDot(active: Boolean, done: Boolean) {
    val fill = when {
        done -> markAccent
        active -> markAccent
        else -> markField
    }
    // A border modifier is added only when stroke is not transparent, so pending dots get no
    // border at all.
    val stroke = when {
        active -> markInk.copy(alpha = 0.35f)
        done -> markInk.copy(alpha = 0.35f)
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .width(if (active) 28.dp else 12.dp)
            .height(8.dp)
            .background(fill, RoundedCornerShape(50))
            .then(
                if (stroke == Color.Transparent) Modifier
                else Modifier.border(1.dp, stroke, RoundedCornerShape(50))
            ),
    )
}

/**
 * SwitchLinks shows two chips that jump to other modes. The else branch covers RecoverCode and
 * RecoverPassword, both of which offer a return to Login or a restart at Recover.
 */
@Composable
private fun SwitchLinks(mode: LoginMode, onSwitch: (LoginMode) -> Unit) {
    val links = when (mode) {
        LoginMode.Login -> listOf(
            "Регистрация" to LoginMode.Register,
            "Забыли пароль?" to LoginMode.Recover,
        )
        LoginMode.Register -> listOf(
            "Войти" to LoginMode.Login,
            "Забыли пароль?" to LoginMode.Recover,
        )
        LoginMode.Recover -> listOf(
            "Войти" to LoginMode.Login,
            "Регистрация" to LoginMode.Register,
        )
        else -> listOf(
            "Вернуться ко входу" to LoginMode.Login,
            "Запросить код заново" to LoginMode.Recover,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkChip(links[0].first) { onSwitch(links[0].second) }
        // Every list built above has two entries, so this branch always runs. The check keeps a
        // one-entry list from indexing past its end.
        if (links.size > 1) {
            Spacer(Modifier.weight(1f))
            LinkChip(links[1].first) { onSwitch(links[1].second) }
        }
    }
}

/**
 * LinkChip is a pill-shaped tappable surface with a bold label that calls onClick.
 */
@Composable
private fun LinkChip(title: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = markField,
        modifier = Modifier,
    ) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            color = markInk,
            fontFamily = markManrope,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }
}

/**
 * MarkField is a labelled single-line field whose text is owned by the caller. The only state it
 * keeps itself is whether a secure value is shown.
 */
@Composable
private fun MarkField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    secure: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String = "",
) {
    // This state is remembered per call site, so each secure field toggles on its own. A field
    // dropped by a mode change loses its setting and starts hidden again when it returns.
    var passwordVisible by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            label,
            color = markRoad,
            fontFamily = markManrope,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
        // A secure field always uses an Ascii keyboard, overriding keyboardType. No field
        // capitalizes or autocorrects, so passwords and emails are entered exactly as typed.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = markInk,
                fontFamily = markManrope,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (secure) KeyboardType.Ascii else keyboardType,
                imeAction = ImeAction.Done,
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
            ),
            visualTransformation = if (secure && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .background(markField, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 16.dp),
            decorationBox = { inner ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits under the inner text and is drawn only while the
                        // value is empty and a placeholder was given.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(placeholder, color = markRoad, fontSize = 16.sp, fontFamily = markManrope)
                        }
                        inner()
                    }
                    // Only secure fields get the toggle button, and PasswordToggleLabel receives the
                    // current visibility.
                    if (secure) {
                        TextButton(onClick = { passwordVisible = !passwordVisible }) {
                            PasswordToggleLabel(passwordVisible)
                        }
                    }
                }
            },
            cursorBrush = SolidColor(markInk),
        )
    }
}

/**
 * submitLogin validates the snapshot for one mode, then awaits one SessionViewModel call. Failure
 * messages are reported through setError, and mode advances through setMode. A validation failure
 * returns early without calling the session at all.
 */
private suspend fun submitLogin(
    session: SessionViewModel,
    setSending: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    mode: LoginMode,
    setMode: (LoginMode) -> Unit,
    phone: String,
    password: String,
    passwordRepeat: String,
    email: String,
    deviceKey: String,
    dialCode: String,
    code: String,
) {
    // The sending flag is raised before try, so finally always lowers it. This holds after an
    // early return, an exception, or cancellation of the launching scope.
    setSending(true)
    try {
        when (mode) {
            LoginMode.Register -> {
                // Each branch clears both error sources first, so a message from an earlier
                // attempt disappears once the new input passes.
                setError(null)
                session.error = null
                // "?: return setError(...)" sets the message and leaves the function. The finally
                // block still runs.
                MarkPhone.normalize(phone, MarkPhone.Mode.STRICT)
                    ?: return setError("Введите телефон в формате +7 (999) 123-45-67.")
                MarkPhone.normalizeEmail(email) ?: return setError("Укажите почту.")
                // The length is counted in characters. For example, "abc12345" has 8 and passes,
                // while "abc1234" has 7 and is rejected.
                if (password.length < 8) return setError("Пароль: не короче 8 символов.")
                if (password != passwordRepeat) return setError("Пароли не совпадают.")
                // normalize runs again here to get the value actually sent. The check above
                // already returned on a null result.
                val normalizedPhone = MarkPhone.normalize(phone, MarkPhone.Mode.STRICT)!!
                val ok = session.completeRegistration(
                    phone = normalizedPhone,
                    email = MarkPhone.normalizeEmail(email)!!,
                    password = password,
                    deviceKey = deviceKey,
                )
                // On a false result, session.error is copied into the local error. If that is
                // null, no message appears.
                if (!ok) setError(session.error)
            }
            LoginMode.Login -> {
                setError(null)
                session.error = null
                // Login checks only that the password is not blank. The identifier is sent
                // trimmed, and any further checks are left to completeLogin.
                if (password.isBlank()) return setError("Введите пароль.")
                val ok = session.completeLogin(phone.trim(), password, deviceKey)
                if (!ok) setError(session.error)
            }
            LoginMode.Recover -> {
                setError(null)
                session.error = null
                MarkPhone.normalize(phone, MarkPhone.Mode.STRICT)
                    ?: return setError("Введите телефон аккаунта.")
                MarkPhone.normalizeEmail(email) ?: return setError("Укажите почту.")
                val ok = session.requestRecoveryCode(
                    phone = MarkPhone.normalize(phone, MarkPhone.Mode.STRICT)!!,
                    email = MarkPhone.normalizeEmail(email)!!,
                )
                // When the session gives no message, a generic one is used. Only success moves to
                // RecoverCode.
                if (!ok) setError(session.error ?: "Не удалось отправить код.")
                else setMode(LoginMode.RecoverCode)
            }
            LoginMode.RecoverCode -> {
                setError(null)
                session.error = null
                // The code field already keeps only digits, capped at six, so this check rejects
                // only shorter input.
                if (code.length != 6) return setError("Введите шестизначный код.")
                val ok = session.verifyRecoveryCode(code, deviceKey)
                // A wrong code keeps the user on this step with a message. Success moves to
                // RecoverPassword.
                if (!ok) setError(session.error ?: "Код неверен.")
                else setMode(LoginMode.RecoverPassword)
            }
            LoginMode.RecoverPassword -> {
                setError(null)
                session.error = null
                // The new password follows the same rules as registration: at least 8 characters
                // and matching the repeat.
                if (password.length < 8) return setError("Пароль: не короче 8 символов.")
                if (password != passwordRepeat) return setError("Пароли не совпадают.")
                val ok = session.completePasswordRecovery(password, deviceKey)
                // On success this function leaves the mode unchanged and sets no error.
                if (!ok) setError(session.error ?: "Не удалось сохранить пароль.")
            }
        }
    } finally {
        setSending(false)
    }
}
