/*
 * Starts the app: a splash screen stays up until the first composition, the map cache is
 * configured, and one screen is picked from debug-only launch extras, falling back to MarkRoot.
 * Once the session has a logged-in user, it sets up push notifications (channel, permission,
 * token) and turns a pushed order id into the session's passengerOrderId. That happens at startup
 * and again for intents delivered later through onNewIntent. SessionViewModel is the shared state:
 * tokens are registered through it and order opening writes its passengerOrderId.
 */
package ru.callerex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.callerex.app.ui.account.AccountScreen
import ru.callerex.app.ui.auth.LoginScreen
import ru.callerex.app.ui.driver.DriverShiftScreen
import ru.callerex.app.ui.map.MarkLiveMapDemoScreen
import ru.callerex.app.ui.map.configureMarkMapCache
import ru.callerex.app.ui.navigation.AppPage
import ru.callerex.app.ui.navigation.MarkDrawer
import ru.callerex.app.ui.passenger.LiveTripScreenIos
import ru.callerex.app.ui.theme.MarkLogo
import ru.callerex.app.ui.theme.MarkMotion
import ru.callerex.app.ui.theme.MarkTheme
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope

class MainActivity : ComponentActivity() {
    private val session: SessionViewModel by viewModels()

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; a denial leaves the token unfetched.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) fetchPushToken()
    }

    private fun preparePush() {
        // A null result means no Firebase configuration was found, so all push setup is skipped.
        if (FirebaseApp.initializeApp(this) == null) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("mark_orders", "Поездки MARK", NotificationManager.IMPORTANCE_HIGH),
        )
        // Below API 33, or when the permission is already granted, the else branch fetches the
        // token directly.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Ask for the notification permission only once
            val preferences = getSharedPreferences("mark.push", MODE_PRIVATE)
            if (!preferences.getBoolean("permission_requested", false)) {
                // The flag is stored before launching, so a denied or dismissed prompt is never
                // shown again; later launches still lacking the permission fetch no token.
                preferences.edit().putBoolean("permission_requested", true).apply()
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            fetchPushToken()
        }
    }

    private fun fetchPushToken() {
        // The fetch is asynchronous and has no failure listener, so a failed fetch registers
        // nothing.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNotBlank()) session.registerPushToken(token)
        }
    }

    private fun openPushOrder(intent: Intent) {
        // Intents without a non-blank order_id stop here.
        val orderId = intent.getStringExtra("order_id")?.takeIf(String::isNotBlank) ?: return
        if (session.role == "DRIVER") return
        // A cancellation clears the order only if it is the one the passenger currently has open.
        if (intent.getStringExtra("status") == "CANCELLED") {
            if (session.passengerOrderId == orderId) session.passengerOrderId = null
            return
        }
        // Open the order only if it is still among the active ones
        lifecycleScope.launch {
            // Any network or parsing failure yields null, which counts as zero orders, so nothing
            // opens. For example, orders [{"id":"a"},{"id":"b"}] with orderId "b" matches at index
            // 1.
            val orders = runCatching { withContext(Dispatchers.IO) { session.api.activeOrders().optJSONArray("orders") } }.getOrNull()
            val isActive = (0 until (orders?.length() ?: 0)).any { orders?.optJSONObject(it)?.optString("id") == orderId }
            if (isActive) session.passengerOrderId = orderId
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as the login effect below, see the new
        // extras.
        setIntent(intent)
        openPushOrder(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        configureMarkMapCache(applicationContext)
        var splashReady = false
        // splashReady is flipped by the first composition's LaunchedEffect, which releases the
        // splash.
        splashScreen.setKeepOnScreenCondition { !splashReady }
        enableEdgeToEdge()
        // Demo and debug extras are honoured only in debuggable builds
        val debugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // In non-debuggable builds takeIf turns every extra into null, so only MarkRoot can be
        // shown.
        val debugOrderId = intent.getStringExtra("MARK_OPEN_ORDER_ID")?.takeIf { debugBuild }
        val liveMapDemo = intent.getStringExtra("MARK_LIVE_MAP_DEMO")?.takeIf { debugBuild }
        val driverDemo = intent.getStringExtra("MARK_DRIVER_DEMO")?.takeIf { debugBuild }
        val passengerDemo = intent.getStringExtra("MARK_PASSENGER_MAP_DEMO")?.takeIf { debugBuild }
        val passengerOverlay = intent.getStringExtra("MARK_PASSENGER_MAP_DEMO_OVERLAY")?.takeIf { debugBuild }
        Log.i("MarkLiveMap", "demo=$liveMapDemo order=$debugOrderId debug=false")
        setContent {
            LaunchedEffect(Unit) { splashReady = true }
            // Keyed on userId, so push setup and order opening run again whenever the logged-in
            // user changes.
            LaunchedEffect(session.userId) {
                if (session.loggedIn && session.userId != null) {
                    preparePush()
                    intent?.let { openPushOrder(it) }
                    // Dropping order_id stops the same push from reopening its order on a later
                    // userId change.
                    intent?.removeExtra("order_id")
                }
            }
            MarkTheme {
                // When several demo extras are present, the first non-blank one in this order
                // wins.
                if (!liveMapDemo.isNullOrBlank()) {
                    MarkLiveMapDemoScreen(liveMapDemo)
                } else if (!driverDemo.isNullOrBlank()) {
                    DriverShiftScreen(session, driverDemo = driverDemo)
                } else if (!passengerDemo.isNullOrBlank()) {
                    LiveTripScreenIos(session, "passenger-map-demo", passengerDemo = passengerDemo, passengerDemoOverlay = passengerOverlay)
                } else {
                    MarkRoot(session, debugOrderId = debugOrderId)
                }
            }
        }
    }
}

/*
 * Builds the app's root Compose screen. MarkRoot picks one root destination from session state:
 * the boot splash, the driver screen, a live order or a new order. It then stacks an account page,
 * a drawer and a login overlay on top of it inside one Box, and later children cover earlier ones.
 * All navigation state is local remember state. The "from drawer" and role-switch flags only
 * choose which transitions play, and LaunchedEffect timers clear them after the animation. Changes
 * to the session drive the effects, and MarkSplash covers the time before the session is ready.
 */
/**
 * When debugOrderId is non-blank, it is written into session.passengerOrderId once login
 * completes, which moves the root to the live-order destination.
 */
@Composable
private fun MarkRoot(
    session: SessionViewModel,
    debugOrderId: String? = null,
) {
    var showLogin by remember { mutableStateOf(false) }
    // Нажатие "Другая машина" с живого заказа; сбрасывается, когда появляется
    // новый passengerOrderId (см. LaunchedEffect ниже).
    var orderingAnotherCar by remember { mutableStateOf(false) }
    // Holds the order id captured when "another car" is pressed, so the flag clears only when a
    // different id arrives rather than on any recomposition.
    var previousOrderId by remember { mutableStateOf<String?>(null) }
    var drawerOpen by remember { mutableStateOf(false) }
    // Snapshot of the role taken in openDrawer, so the drawer keeps showing the role it opened
    // with while session.role changes during a switch.
    var drawerRole by remember { mutableStateOf(session.role) }
    // Раздел аккаунта поверх корня приложения: не часть root-навигации, поэтому
    // живёт отдельным состоянием.
    var page by remember { mutableStateOf<AppPage?>(null) }
    // When true, the first account page opened from the drawer appears without animation.
    var pageFromDrawer by remember { mutableStateOf(false) }
    // When true, the login overlay appears without its fade-in.
    var loginFromDrawer by remember { mutableStateOf(false) }
    // Смена роли через drawer: пока флаг стоит, корень переключается без анимации.
    var switchingRoleFromDrawer by remember { mutableStateOf(false) }
    // Holds the role requested in the drawer; the role effect waits until session.role equals it.
    var pendingRole by remember { mutableStateOf<String?>(null) }
    // true — переход назад по разделам аккаунта (анимация в обратную сторону).
    var accountBack by remember { mutableStateOf(false) }
    // Last non-blank order id, kept after passengerOrderId becomes null; an empty string means
    // none has been recorded yet.
    var lastPassengerOrderId by remember { mutableStateOf("") }

    fun openDrawer() {
        drawerRole = session.role
        drawerOpen = true
    }

    // Назад из статьи или тарифов ведёт в раздел "Инфо", из остальных разделов — на главную.
    fun popAccount() {
        // Set before page changes so the account transitionSpec sees the reverse direction; every
        // forward navigation resets it to false.
        accountBack = true
        val current = page
        // For example, back from Article goes to Info, and back from Info gives null, which
        // removes the account overlay and reveals the root.
        page = if (current is AppPage.Article || current == AppPage.Tariffs) AppPage.Info else null
    }

    // Флаги "открыто из drawer" снимаются после завершения перехода.
    LaunchedEffect(pageFromDrawer, loginFromDrawer) {
        if (pageFromDrawer || loginFromDrawer) {
            // Both flags are cleared together after 400 ms. If either key changes during the
            // delay, the effect restarts and the wait begins again.
            delay(400)
            pageFromDrawer = false
            loginFromDrawer = false
        }
    }
    // Ключ — только passengerOrderId: флаг "Другая машина" сбрасывается, когда
    // появился заказ, отличный от предыдущего.
    LaunchedEffect(session.passengerOrderId) {
        // For example, pressing "another car" on order "A" stores "A". The flag stays set while
        // the id is still "A" or becomes null, and clears when "B" appears.
        if (orderingAnotherCar && session.passengerOrderId != previousOrderId) {
            orderingAnotherCar = false
        }
        // Null or blank ids leave the remembered value untouched.
        session.passengerOrderId?.takeIf { it.isNotBlank() }?.let { lastPassengerOrderId = it }
    }
    LaunchedEffect(session.userId) {
        // When the user changes, the remembered id is reset only if no order is currently active.
        if (session.passengerOrderId == null) lastPassengerOrderId = ""
    }

    // Priority order: a session that is not ready always gives Boot, DRIVER beats any order, and
    // Live needs an order without "another car" mode. For example, a passenger with order "A" and
    // the flag set gets Order.
    val dest = when {
        !session.ready -> RootDest.Boot
        session.role == "DRIVER" -> RootDest.Driver
        session.passengerOrderId != null && !orderingAnotherCar -> RootDest.Live
        else -> RootDest.Order
    }

    // Сессия переключилась на выбранную в drawer роль: закрываем drawer и
    // после анимации снимаем флаги смены роли.
    LaunchedEffect(session.role, pendingRole) {
        if (pendingRole != null && session.role == pendingRole) {
            drawerOpen = false
            // During this 360 ms wait switchingRoleFromDrawer stays true, so the root swap
            // triggered by the new role runs with no transition.
            delay(360)
            pendingRole = null
            switchingRoleFromDrawer = false
        }
    }

    // Авторизация → главная: закрываем вход поверх.
    LaunchedEffect(session.loggedIn, session.authTransitioning, session.ready) {
        // Hides login only once the auth transition is done, also when it ends after loggedIn was
        // already true. The debug order is opened once bootstrap and sign-in have stored the
        // active order, so neither overwrites it.
        if (session.loggedIn && !session.authTransitioning) {
            showLogin = false
            if (!debugOrderId.isNullOrBlank() && session.ready) {
                session.passengerOrderId = debugOrderId
            }
        }
    }

    // Приоритет назад: drawer → раздел аккаунта → вход → заказ другой машины.
    BackHandler {
        // The when has no else branch. With no layer open, the press is still intercepted and
        // nothing happens.
        when {
            drawerOpen -> drawerOpen = false
            page != null -> popAccount()
            showLogin -> showLogin = false
            orderingAnotherCar -> orderingAnotherCar = false
        }
    }

    // Drawing order is root content, then account page, then drawer, then login, so login always
    // covers the others.
    Box(Modifier.fillMaxSize()) {
        AnimatedContent(
            targetState = dest,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                if (switchingRoleFromDrawer) {
                    // A role switch from the drawer swaps the root instantly under the closing
                    // drawer.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    fadeIn(MarkMotion.fadeIn()) + slideInHorizontally(MarkMotion.sheetIn()) {
                        // The new root slides in from 1/24 of the width; at 480 px it starts 20 px
                        // to the right while the old one leaves 20 px to the left.
                        containerWidth -> containerWidth / 24
                    } togetherWith
                            fadeOut(MarkMotion.fadeOut()) + slideOutHorizontally(MarkMotion.sheetOut()) {
                        containerWidth -> -containerWidth / 24
                    }
                }
            },
            label = "root",
        ) { rootDest ->
            if (rootDest == RootDest.Boot) {
                // The splash is shown only for Boot, with no callbacks, because nothing on it can
                // be interacted with yet.
                MarkSplash()
            } else {
                // The callbacks here feed the local state above. "Another car" records the current
                // order id before raising the flag, which the passengerOrderId effect relies on.
                MarkRootContent(
                    dest = rootDest,
                    session = session,
                    lastPassengerOrderId = lastPassengerOrderId,
                    onOpenDrawer = { openDrawer() },
                    onOrderAnotherCar = {
                        previousOrderId = session.passengerOrderId
                        orderingAnotherCar = true
                    },
                    onOrderOpened = { orderingAnotherCar = false },
                    onLogin = { showLogin = true },
                    onOpenPage = { next -> page = next },
                )
            }
        }

        // Раздел аккаунта — поверх основного контента. Назад ведёт на главную.
        AnimatedContent(
            targetState = page,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                when {
                    // Only the first page (null to page) opened from the drawer skips animation;
                    // later page changes and closing still animate.
                    pageFromDrawer && initialState == null && targetState != null ->
                        EnterTransition.None togetherWith ExitTransition.None
                    // Going back, the previous page enters from -1/8 of the width while the
                    // current one slides fully off to the right.
                    accountBack -> fadeIn(MarkMotion.fadeIn()) +
                            slideInHorizontally(MarkMotion.sheetIn()) { -it / 8 } togetherWith
                            fadeOut(MarkMotion.fadeOut()) +
                            slideOutHorizontally(MarkMotion.sheetOut()) { it }
                    else -> fadeIn(MarkMotion.fadeIn()) +
                            slideInHorizontally(MarkMotion.sheetIn()) { it } togetherWith
                            // Going forward is the mirror image: the new page covers from the
                            // right and the old one shifts 1/8 to the left.
                            fadeOut(MarkMotion.fadeOut()) +
                            slideOutHorizontally(MarkMotion.sheetOut()) { -it / 8 }
                }
            },
            label = "account-navigation",
        ) { p ->
            if (p != null) {
                // With a null page nothing is drawn, so the root content underneath stays visible
                // and receives touches.
                AccountScreen(
                    page = p,
                    session = session,
                    onBack = { popAccount() },
                    onOpenPage = { next ->
                        accountBack = false
                        page = next
                    },
                )
            }
        }

        // Drawer поверх контента и раздела аккаунта.
        MarkDrawer(
            visible = drawerOpen,
            session = session,
            displayedRole = drawerRole,
            onClose = { drawerOpen = false },
            onLogin = {
                loginFromDrawer = true
                showLogin = true
                drawerOpen = false
            },
            onNavigate = { next ->
                accountBack = false
                pageFromDrawer = true
                page = next
            },
            onSwitchRole = { r ->
                // Флаги ставятся до switchRole; их снимает LaunchedEffect выше.
                switchingRoleFromDrawer = true
                pendingRole = r
                session.switchRole(r)
            },
        )

        // Hiding the overlay always fades out, even when it was opened from the drawer without a
        // fade-in.
        AnimatedVisibility(
            visible = showLogin,
            enter = if (loginFromDrawer) EnterTransition.None else fadeIn(MarkMotion.fadeIn()),
            exit = fadeOut(MarkMotion.fadeOut()),
        ) {
            LoginScreen(session, onBack = { showLogin = false })
        }
    }
}

/**
 * Splash screen with a one-shot entrance (the copy rises and fades in, the progress bar fills, and
 * a shine sweeps across the logo) plus an endlessly rotating orbit. All entrance targets flip in a
 * single LaunchedEffect, and each animateFloatAsState then tweens toward its target on its own
 * duration.
 */
@Composable
internal fun MarkSplash() {
    var copyVisible by remember { mutableStateOf(false) }
    var progressTarget by remember { mutableFloatStateOf(0f) }
    var shineTarget by remember { mutableFloatStateOf(-0.2f) }
    val transition = rememberInfiniteTransition(label = "mark-splash")
    // Moves linearly from 0 to 360 degrees every 8000 ms, about 45 degrees per second, and
    // restarts without easing at the seam.
    val orbit = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 8000, easing = LinearEasing)),
        label = "orbit",
    )
    // copyAlpha and copyOffset share the 550 ms tween, so the text fades in while rising 12 px
    // into place.
    val copyAlpha by animateFloatAsState(
        if (copyVisible) 1f else 0f,
        animationSpec = tween(550),
        label = "copy-alpha",
    )
    val copyOffset by animateFloatAsState(
        if (copyVisible) 0f else 12f,
        animationSpec = tween(550),
        label = "copy-offset",
    )
    val progress by animateFloatAsState(progressTarget, animationSpec = tween(1350), label = "progress")
    // Sweeps from -0.2 to 1.4 over 950 ms; multiplied by 190 below, this moves the shine from -38
    // dp to 266 dp off centre, past the card's right edge.
    val shine by animateFloatAsState(shineTarget, animationSpec = tween(950), label = "shine")

    // Runs once per splash. The 180 ms delay lets the first frame draw the start values before the
    // targets change and the tweens start.
    LaunchedEffect(Unit) {
        delay(180)
        copyVisible = true
        progressTarget = 1f
        shineTarget = 1.4f
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFFF5FFC7), markAccent, Color(0xFFD1F530))))
    ) {
        // Blurred translucent circle behind the orbit, giving a soft glow at the centre.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(440.dp)
                .blur(18.dp)
                .background(Color.White.copy(alpha = 0.26f), CircleShape)
        )
        // Вращающаяся орбита с точкой.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(318.dp)
                .graphicsLayer { rotationZ = orbit.value }
                .border(1.dp, markInk.copy(alpha = 0.1f), CircleShape)
        ) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .size(8.dp)
                    .shadow(8.dp, CircleShape)
                    .background(Color.White, CircleShape)
            )
        }
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one below split the free height equally, which keeps the logo
            // block vertically centred above the footer.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .shadow(
                        32.dp,
                        RoundedCornerShape(38.dp),
                        ambientColor = markInk.copy(alpha = 0.18f),
                        spotColor = markInk.copy(alpha = 0.18f),
                    )
                    .size(260.dp, 132.dp)
                    .clip(RoundedCornerShape(38.dp))
                    .background(Color.White.copy(alpha = 0.97f)),
                contentAlignment = Alignment.Center,
            ) {
                // The card's clip to 38 dp corners also clips the shine, so it shows only inside
                // the card.
                MarkLogo(width = 190.dp)
                // Блик, пробегающий по логотипу.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .offset(x = (shine * 190).dp)
                        .width(62.dp)
                        .height(160.dp)
                        .graphicsLayer { rotationZ = -14f }
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, Color.White.copy(alpha = 0.92f), Color.Transparent)
                            )
                        )
                )
            }
            Text(
                "БОЛЬШЕ, ЧЕМ ТАКСИ",
                modifier = Modifier
                    .padding(top = 30.dp)
                    .graphicsLayer {
                        // State is read inside the graphicsLayer block, so these animation frames
                        // update the layer without recomposing the Text.
                        alpha = copyAlpha
                        translationY = copyOffset
                    },
                color = markInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
                letterSpacing = 0.5.sp,
            )
            Text(
                "ДВИЖЕНИЕ В ТВОЁМ РИТМЕ",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .graphicsLayer { alpha = copyAlpha },
                color = markInk.copy(alpha = 0.64f),
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
                letterSpacing = 1.9.sp,
                textAlign = TextAlign.Center,
            )
            // Полоса прогресса загрузки.
            Box(
                Modifier
                    .padding(top = 34.dp)
                    .width(132.dp)
                    .height(4.dp)
                    .background(markInk.copy(alpha = 0.14f), CircleShape)
            ) {
                // The fraction is clamped to 0..1, so a progress value outside that range can
                // neither hide the bar nor overflow the 132 dp track.
                Box(
                    Modifier
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .height(4.dp)
                        .background(markInk, CircleShape)
                )
            }
            Spacer(Modifier.weight(1f))
            // The year comes from the device calendar whenever this Text is composed.
            Text(
                "MARK TAXI · " + Calendar.getInstance().get(Calendar.YEAR),
                modifier = Modifier.graphicsLayer { alpha = copyAlpha },
                color = markInk.copy(alpha = 0.48f),
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
                letterSpacing = 1.8.sp,
            )
        }
    }
}
