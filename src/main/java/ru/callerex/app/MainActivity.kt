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
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.callerex.app.ui.driver.DriverShiftScreen
import ru.callerex.app.ui.map.MarkLiveMapDemoScreen
import ru.callerex.app.ui.map.configureMarkMapCache
import ru.callerex.app.ui.passenger.LiveTripScreenIos
import ru.callerex.app.ui.theme.MarkTheme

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
