/*
 * Builds the composable lambda that AnimatedContent runs for each RootDest, and maps each
 * destination to its screen. It shares MutableState holders with the caller and never owns them.
 * Drawer, login, payment and order flags are only written here, through callbacks handed to the
 * screens. The Live destination shows the trip for an order id, or falls back to the order map.
 * The Order destination switches between ordering for the passenger and ordering another car.
 */
package ru.callerex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.callerex.app.ui.driver.DriverShiftScreen
import ru.callerex.app.ui.navigation.AppPage
import ru.callerex.app.ui.passenger.LiveTripScreenIos
import ru.callerex.app.ui.passenger.OrderMapScreenIos

/** Контент AnimatedContent корня навигации MarkRoot. */
fun markRootContent(
    session: SessionViewModel,
    drawerRole: MutableState<String>,
    drawerOpen: MutableState<Boolean>,
    lastPassengerOrderId: MutableState<String>,
    previousOrderId: MutableState<String>,
    orderingAnotherCar: MutableState<Boolean>,
    showLogin: MutableState<Boolean>,
    page: MutableState<AppPage>,
): @Composable AnimatedContentScope.(RootDest) -> Unit =
    { target ->
        when (target) {
            RootDest.Boot -> {
                MarkSplash()
            }
            RootDest.Driver -> {
                // Keyed on session, so the callback is rebuilt only when the session instance
                // changes; the captured state holders are read when the callback runs.
                val openDrawer = remember(session) {
                    { markRootOpenDrawer(session, drawerRole, drawerOpen) }
                }
                DriverShiftScreen(
                    session = session,
                    onMenu = openDrawer,
                )
            }
            RootDest.Live -> {
                // Заказ из сессии, иначе последний известный заказ пассажира
                val oid = session.passengerOrderId?.takeIf { it.isNotBlank() }
                    ?: lastPassengerOrderId.value
                // When both the session id and lastPassengerOrderId are blank, no trip is shown.
                // The order map opens instead, without forPassenger or onOrderCreated.
                if (oid.isNotBlank()) {
                    val openDrawer = remember(session) {
                        { markRootOpenDrawer(session, drawerRole, drawerOpen) }
                    }
                    // Keyed on oid, so the callback records the trip it was built for; a new order
                    // id yields a new callback.
                    val onTripDone = remember(oid) {
                        {
                            // Saving the finished order and setting orderingAnotherCar makes the
                            // Order branch open with forPassenger = false.
                            previousOrderId.value = oid
                            orderingAnotherCar.value = true
                        }
                    }
                    LiveTripScreenIos(
                        session = session,
                        orderId = oid,
                        onMenu = openDrawer,
                        onDone = onTripDone,
                    )
                } else {
                    // No keys: these lambdas only write captured state holders, so one instance
                    // stays valid for this branch.
                    val onLogin = remember { { showLogin.value = true } }
                    val onPayment = remember { { page.value = AppPage.Payment } }
                    val openDrawer = remember(session) {
                        { markRootOpenDrawer(session, drawerRole, drawerOpen) }
                    }
                    OrderMapScreenIos(
                        session = session,
                        onLoginClick = onLogin,
                        onPaymentClick = onPayment,
                        onMenu = openDrawer,
                    )
                }
            }
            RootDest.Order -> {
                Box(Modifier.fillMaxSize()) {
                    // For example, after onTripDone sets orderingAnotherCar to true, forPassenger
                    // becomes false.
                    val forPassenger = !orderingAnotherCar.value
                    val onLogin = remember { { showLogin.value = true } }
                    val onPayment = remember { { page.value = AppPage.Payment } }
                    val openDrawer = remember(session) {
                        { markRootOpenDrawer(session, drawerRole, drawerOpen) }
                    }
                    val onOrderCreated = remember(session) {
                        { id: String ->
                            session.setPassengerOrderId(id)
                            // Storing the id in the session lets the Live branch find it. Clearing
                            // the flag returns the next order screen to passenger mode.
                            orderingAnotherCar.value = false
                        }
                    }
                    OrderMapScreenIos(
                        session = session,
                        forPassenger = forPassenger,
                        onLoginClick = onLogin,
                        onPaymentClick = onPayment,
                        onMenu = openDrawer,
                        onOrderCreated = onOrderCreated,
                    )
                }
            }
        }
    }
