/*
 * Picks one driver card from the shift state and wires its buttons to session actions. Every
 * network action goes through runAction with the same demoMode, scope, busy, session, live and
 * error holders, so all cards share one busy flag and one error. Cancel and finish only set the
 * caller-owned confirmation flags.
 */
package ru.callerex.app.ui.driver

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/** Driver shift content: offer, active trip, online idle or offline card. */
@Composable
internal fun DriverShiftContent(
    offer: JSONObject?,
    remaining: Int?,
    demoMode: String,
    scope: CoroutineScope,
    live: MutableState<JSONObject?>,
    session: SessionViewModel,
    activeTrip: Boolean,
    order: JSONObject?,
    online: Boolean,
    nowMillis: MutableLongState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    tripDetailsExpanded: MutableState<Boolean>,
    confirmCancel: MutableState<Boolean>,
    confirmFinish: MutableState<Boolean>,
    lastLocation: MutableState<Location?>,
) {
    // Branch order is the priority: a pending offer is shown even during an active trip, and an
    // active trip outranks the online flag.
    when {
        offer != null -> {
            // A null remaining counts as 1, so accept proceeds; with remaining = 0 the check 0 <=
            // 0 returns and the tap does nothing.
            OfferCard(
                offer = offer,
                nowMillis = nowMillis.longValue,
                busy = busy.value,
                onAccept = {
                    if ((remaining ?: 1) <= 0) return@OfferCard
                    runAction(demoMode, scope, busy, session, live, error) { driverShiftAcceptOffer(session, offer) }
                },
                onDecline = {
                    runAction(demoMode, scope, busy, session, live, error) { driverShiftDeclineOffer(session, offer) }
                },
            )
        }
        activeTrip -> {
            // activeTrip must only be true while live holds the trip, since !! throws on null.
            val trip = live.value!!
            TripCard(
                order = trip,
                busy = busy.value,
                detailsExpanded = tripDetailsExpanded.value,
                onCancel = { confirmCancel.value = true },
                onStep = { step ->
                    if (step == "finish") {
                        // Finish sends nothing here; it only raises the confirmation flag.
                        confirmFinish.value = true
                    } else {
                        runAction(demoMode, scope, busy, session, live, error) { driverShiftTripStep(session, order, step) }
                    }
                },
            )
        }
        online -> OnlineIdleCard(
            live = live.value,
            busy = busy.value,
            onGoOffline = {
                runAction(demoMode, scope, busy, session, live, error) {
                    // The status call runs on the IO dispatcher, off the main thread.
                    driverShiftOffline(session)
                }
            },
        )
        else -> OfflineCard(
            busy = busy.value,
            hasFix = lastLocation.value != null,
            onGoOnline = {
                // A fix younger than 90 s is preferred, otherwise the last known one is used
                val fix = lastLocation.value
                    ?.takeIf { it.time > 0L && (System.currentTimeMillis() - it.time) in 0L..90_000L }
                    ?: lastLocation.value
                if (fix == null) {
                    // With no location at all, going online is refused and a GPS prompt is shown.
                    error.value = "Ждём GPS — нажмите кнопку локации и повторите."
                } else {
                    // Clears an earlier GPS prompt before the request starts.
                    error.value = null
                    runAction(demoMode, scope, busy, session, live, error) {
                        withContext(Dispatchers.IO) { session.api.driverOnline(fix.latitude, fix.longitude) }
                    }
                }
            },
        )
    }
}
