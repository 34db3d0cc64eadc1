/*
 * The driver's shift screen. It polls driver/live every 3 s (a fixed demo state instead when
 * driverDemo is set) and stacks the menu and locate buttons, the navigation HUD of an active trip
 * and a bottom sheet with the card for the state (DriverShiftContent) over a plain backdrop. A
 * location listener keeps the last fix for going online; cancel and finish are confirmed in
 * dialogs; DriverLocationService runs while the driver is online or busy. runAction runs the
 * cards' requests and reloads the state after each.
 */
package ru.callerex.app.ui.driver

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.location.DriverLocationService
import ru.callerex.app.ui.map.MarkLocation
import ru.callerex.app.ui.passenger.tickNowMillis
import ru.callerex.app.ui.theme.MarkBurgerButton
import ru.callerex.app.ui.theme.MarkError
import ru.callerex.app.ui.theme.MarkLocateButton
import ru.callerex.app.ui.theme.MarkMapWash
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Every piece of screen state is held here with remember and handed down as MutableState holders,
 * so the cards, dialogs and runAction all write the same holders.
 */
@Composable
fun DriverShiftScreen(session: SessionViewModel, onMenu: () -> Unit = {}, driverDemo: String? = null) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Blank means live; any other value names the demo state and keeps every request from going out.
    val demoMode = driverDemo.orEmpty()
    // Live mode starts with null, which leaves tracking null and activeTrip false until the first
    // poll. Demo mode starts from the fixed object, and the poll below never replaces it.
    val live = remember { mutableStateOf(if (demoMode.isBlank()) null else driverDemoLive(demoMode)) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tripDetailsExpanded = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    val confirmFinish = remember { mutableStateOf(false) }
    // Seeded from MarkLocation.lastKnown, then overwritten by every fix the listener below
    // receives.
    val lastLocation = remember { mutableStateOf<Location?>(MarkLocation.lastKnown(context)) }
    val locateEpoch = remember { mutableIntStateOf(0) }
    val locationError = remember { mutableStateOf<String?>(null) }
    // Drives the locate button's loading state. It is set on each tap and cleared here when
    // permission is refused.
    val pendingLocate = remember { mutableStateOf(false) }
    // Shared clock for the offer countdown and the ETA strip; tickNowMillis writes it.
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // This is the key of the listener effect below, so any change re-registers or drops the
    // location listener.
    var hasPermission by remember { mutableStateOf(MarkLocation.hasPermission(context)) }

    val state = live.value
    val offer = state?.optJSONObject("offer")
    val order = state?.optJSONObject("order")
    // A trip is active only while live holds it, which DriverShiftContent relies on.
    val activeTrip = order != null && state?.optString("status").orEmpty().isNotBlank()
    val online = state?.optBoolean("online") == true
    // Null until the first load, so tracking is neither started nor stopped before it.
    val tracking = state?.let { it.optBoolean("online") || it.optString("presence_status") == "BUSY" }
    // Recomputed on each recomposition from the ticking clock, so the countdown falls as nowMillis
    // advances.
    val remaining = offer?.let { offerSecondsLeft(it, nowMillis.longValue) }

    // Keyed on demoMode, so the loop restarts only if that changes, and it stops when the screen
    // leaves composition.
    LaunchedEffect(demoMode) {
        if (demoMode.isNotBlank()) return@LaunchedEffect
        while (isActive) {
            // A failed poll keeps the last state; the next one tries again.
            runCatching { withContext(Dispatchers.IO) { loadDriverLive(session) } }.onSuccess { live.value = it }
            // The 3 s wait starts after each attempt ends, so a slow request stretches the gap
            // between polls.
            delay(3_000L)
        }
    }
    // The clock runs for the offer countdown and the trip's ETA label only.
    LaunchedEffect(offer != null || activeTrip) { tickNowMillis(offer != null || activeTrip, false, nowMillis) }
    // As SessionViewModel does on restart: location goes out every 4 s on a trip, else every 12 s.
    LaunchedEffect(tracking, activeTrip) {
        // Reruns on every change of tracking or activeTrip. When a trip begins or ends, the
        // interval is written again before start is called.
        if (demoMode.isNotBlank() || tracking == null) return@LaunchedEffect
        if (tracking) {
            DriverLocationService.uploadIntervalMs =
                if (activeTrip) DriverLocationService.TRIP_UPLOAD_MS else DriverLocationService.IDLE_UPLOAD_MS
            DriverLocationService.start(context)
        } else {
            DriverLocationService.stop(context)
        }
    }
    DisposableEffect(hasPermission) {
        val manager = context.getSystemService(LocationManager::class.java)
        // With no manager or no permission no listener is registered, and the no-op disposer has
        // nothing to clean up.
        if (!hasPermission || manager == null) return@DisposableEffect NoOpOnDispose()
        val listener = LocationListener { lastLocation.value = it }
        // Both providers are asked; a provider whose request throws is skipped, and the other
        // still registers.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            // Fixes come at most every 2 s with no distance threshold, delivered on the main
            // looper, so the listener writes state on the main thread.
            runCatching { manager.requestLocationUpdates(it, 2_000L, 0f, listener, Looper.getMainLooper()) }
        }
        // Runs when hasPermission changes or the screen leaves composition, before any new
        // listener is registered.
        RemoveLocationUpdatesOnDispose(manager, listener)
    }
    // Back from the system settings the permission may have been granted there.
    DisposableEffect(lifecycleOwner) {
        // Permission is re-read on each resume, which re-keys the listener effect above when the
        // answer changed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasPermission = MarkLocation.hasPermission(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverOnDispose(lifecycleOwner, observer)
    }

    // Every locate goes through driverShiftLocate with the same shared holders the screen uses.
    val locate: suspend () -> Unit = {
        driverShiftLocate(context, lastLocation, locateEpoch, locationError, pendingLocate, demoMode, scope, session, live, error)
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasPermission = result.values.any { it } || MarkLocation.hasPermission(context)
        if (hasPermission) {
            scope.launch { locate() }
        } else {
            // Clearing the flag stops the locate button's loading state once the request is
            // refused.
            pendingLocate.value = false
            locationError.value = "Разрешите геолокацию в настройках телефона."
        }
    }

    Box(Modifier.fillMaxSize().background(MarkMapWash)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp).padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MarkBurgerButton(onClick = onMenu)
            Spacer(Modifier.weight(1f))
            // pendingLocate is set before the permission check, so the button shows loading even
            // while the system permission dialog is open.
            MarkLocateButton(
                onClick = {
                    pendingLocate.value = true
                    if (MarkLocation.hasPermission(context)) {
                        scope.launch { locate() }
                    } else {
                        permissionLauncher.launch(MarkLocation.requiredPermissions())
                    }
                },
                isLoading = pendingLocate.value,
            )
        }
        if (activeTrip) {
            // Parsed again only when state changes, not on every clock tick.
            val route = remember(state) { parseRoutePoints(state) }
            DriverManeuverChip(
                driverManeuverFromRoute(route),
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 70.dp),
            )
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            if (activeTrip) {
                // Either figure may be missing. meters is read only when approach has it, and
                // minutes only when the top-level state has it; otherwise each is passed as null.
                val approach = state?.optJSONObject("approach")
                DriverEtaStrip(
                    driverEtaFromLive(
                        meters = approach?.takeIf { it.has("meters") }?.optInt("meters"),
                        minutes = state?.takeIf { it.has("minutes") }?.optInt("minutes"),
                        nowMillis = nowMillis.longValue,
                    ),
                    Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = Color.White.copy(alpha = 0.98f),
                shadowElevation = 16.dp,
            ) {
                Column(
                    Modifier.navigationBarsPadding().padding(horizontal = 18.dp).padding(top = 14.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (activeTrip) {
                        Text(
                            if (tripDetailsExpanded.value) "Скрыть детали" else "Детали заказа",
                            Modifier.fillMaxWidth().clickable { tripDetailsExpanded.value = !tripDetailsExpanded.value },
                            color = markRoad,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = markManrope,
                            textAlign = TextAlign.Center,
                        )
                    }
                    (error.value ?: locationError.value)?.let { MarkError(it) }
                    // Receives the state holders themselves, not their values, so its buttons can
                    // set busy, error, the dialog flags and the details toggle.
                    DriverShiftContent(
                        offer = offer,
                        remaining = remaining,
                        demoMode = demoMode,
                        scope = scope,
                        live = live,
                        session = session,
                        activeTrip = activeTrip,
                        order = order,
                        online = online,
                        nowMillis = nowMillis,
                        busy = busy,
                        error = error,
                        tripDetailsExpanded = tripDetailsExpanded,
                        confirmCancel = confirmCancel,
                        confirmFinish = confirmFinish,
                        lastLocation = lastLocation,
                    )
                }
            }
        }
    }

    // The dialog's reason buttons close it themselves before their request runs.
    if (confirmCancel.value) {
        AlertDialog(
            onDismissRequest = { confirmCancel.value = false },
            title = { Text("Отменить заказ?") },
            text = { Text("Выберите причину — пассажир получит уведомление.") },
            confirmButton = { DriverCancelReasonButtons(demoMode, scope, live, session, order, confirmCancel, busy, error) },
            dismissButton = { TextButton(onClick = { confirmCancel.value = false }) { Text("Назад") } },
        )
    }
    // order is non-null inside this branch, so it is handed to the finish button as a JSONObject.
    if (confirmFinish.value && order != null) {
        AlertDialog(
            onDismissRequest = { confirmFinish.value = false },
            title = { Text("Завершить поездку?") },
            text = { Text("Пассажир доехал и расплатился.") },
            confirmButton = { DriverShiftFinishButton(demoMode, scope, live, session, order, confirmFinish, busy, error) },
            dismissButton = { TextButton(onClick = { confirmFinish.value = false }) { Text("Назад") } },
        )
    }
}

/**
 * Runs one driver request on scope and then reloads driver/live into live, whether the request
 * failed or not. A tap while busy, or any tap in demo mode, does nothing. The request's failure
 * message goes to error, and a success clears error.
 */
internal fun runAction(
    demoMode: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: SessionViewModel,
    live: MutableState<JSONObject?>,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // busy is set synchronously before the coroutine starts, so a second tap in the same frame
    // already sees it and returns.
    if (demoMode.isNotBlank() || busy.value) return
    busy.value = true
    scope.launch {
        try {
            try {
                action()
                // error is cleared only when the action finishes without throwing.
                error.value = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so leaving the screen is never reported as an error,
                // and the finally block still clears busy.
                throw e
            } catch (e: Exception) {
                // For example, a request that throws with no message shows the fixed fallback
                // text.
                error.value = e.message ?: "Не удалось выполнить действие"
            }
            // The reload runs after success and failure alike. A failed reload keeps the previous
            // live state and leaves error as it is.
            runCatching { withContext(Dispatchers.IO) { loadDriverLive(session) } }.onSuccess { live.value = it }
        } finally {
            busy.value = false
        }
    }
}

/** Whole seconds, rounded up, until the offer's expires_at; null when the offer has none. */
internal fun offerSecondsLeft(offer: JSONObject, nowMillis: Long): Int? {
    // getString throws on a missing key and Instant.parse on a string that is not an ISO-8601
    // instant; both cases become null.
    val expiresAt = runCatching { Instant.parse(offer.getString("expires_at")).toEpochMilli() }.getOrNull() ?: return null
    // Adding 999 rounds up: 12 001 ms left gives 13, and exactly 12 000 gives 12. At 400 ms past
    // expiry the result is 599 / 1000 = 0, and coerceAtLeast keeps anything later at 0.
    return ((expiresAt - nowMillis + 999L) / 1000L).toInt().coerceAtLeast(0)
}

/**
 * The fixed state the MARK_DRIVER_DEMO extra shows: "offline", "online", "offer", "pickup",
 * "arrived" or, for anything else, "trip", on the Usogorsk to Koslan route.
 */
internal fun driverDemoLive(mode: String, nowMillis: Long = System.currentTimeMillis()): JSONObject {
    // Eight points, each a two-element array of doubles in the order given. The same array serves
    // as the route and as the approach line.
    val route = JSONArray(
        listOf(
            63.432029 to 48.709655, 63.430011 to 48.714694, 63.429607 to 48.733517, 63.443491 to 48.740685,
            63.450858 to 48.745160, 63.474159 to 48.790918, 63.466210 to 48.843391, 63.456009 to 48.894491,
        ).map { JSONArray().put(it.first).put(it.second) },
    )
    // One order object is shared by the offer and trip branches; the trip branch also writes its
    // status into it.
    val order = JSONObject().put("id", "driver-demo").put("fare", "1 450 ₽").put("payment", "Наличные")
        .put("pickup", "Советская улица, 23 · Усогорск").put("destination", "Центральная улица, 120 · Кослан")
        .put("passenger_name", "Анна").put("passenger_phone", "+70000000000")
    // online is true for every mode except "offline", including unknown modes that fall to the
    // trip branch.
    val live = JSONObject().put("online", mode != "offline").put("route", route)
    when (mode) {
        "offline", "online" -> Unit
        "offer" -> live.put(
            "offer",
            JSONObject().put("id", 0).put("order", order).put("fare", "1 450 ₽")
                .put("expires_at", Instant.ofEpochMilli(nowMillis + 40_000L).toString()),
        )
        else -> {
            // Any mode not matched above, an unknown one included, ends up here as IN_PROGRESS.
            val status = when (mode) {
                "pickup" -> "DRIVER_ARRIVING"
                "arrived" -> "DRIVER_ARRIVED"
                else -> "IN_PROGRESS"
            }
            // For example, "pickup" gives 4 minutes and 2 400 m, while "arrived" gives zero for
            // both.
            val (minutes, meters) = when (status) {
                "DRIVER_ARRIVING" -> 4 to 2_400
                "DRIVER_ARRIVED" -> 0 to 0
                else -> 24 to 18_400
            }
            // BUSY presence, a non-blank status and the order together make both activeTrip and
            // tracking true on the screen.
            live.put("presence_status", "BUSY").put("status", status).put("order", order.put("status", status))
                .put("minutes", minutes).put("approach", JSONObject().put("meters", meters).put("line", route))
        }
    }
    return live
}
