/*
 * The composable that MarkRoot's AnimatedContent runs for each RootDest, mapping each destination
 * to its screen. It owns no state: drawer, login, payment and order changes go back to MarkRoot
 * through its callbacks. The Live destination shows the trip for an order id, or falls back to the order map.
 * The Order destination switches between ordering for the passenger and ordering another car.
 */
package ru.callerex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.callerex.app.ui.driver.DriverShiftScreen
import ru.callerex.app.ui.navigation.AppPage
import ru.callerex.app.ui.passenger.LiveTripScreenIos
import ru.callerex.app.ui.passenger.OrderMapScreenIos

/** Контент AnimatedContent корня навигации MarkRoot. */
@Composable
internal fun MarkRootContent(
    dest: RootDest,
    session: SessionViewModel,
    lastPassengerOrderId: String,
    onOpenDrawer: () -> Unit,
    onOrderAnotherCar: () -> Unit,
    onOrderOpened: () -> Unit,
    onLogin: () -> Unit,
    onOpenPage: (AppPage) -> Unit,
) {
        when (dest) {
            RootDest.Boot -> {
                MarkSplash()
            }
            RootDest.Driver -> {
                DriverShiftScreen(
                    session = session,
                    onMenu = onOpenDrawer,
                )
            }
            RootDest.Live -> {
                // Заказ из сессии, иначе последний известный заказ пассажира
                val oid = session.passengerOrderId?.takeIf { it.isNotBlank() }
                    ?: lastPassengerOrderId
                // When both the session id and lastPassengerOrderId are blank, no trip is shown.
                // The order map opens instead, without forPassenger or onOrderCreated.
                if (oid.isNotBlank()) {
                    // MarkRoot records the open order and raises its "another car" flag, which
                    // makes the Order branch open with forPassenger = false.
                    LiveTripScreenIos(
                        session = session,
                        orderId = oid,
                        onMenu = onOpenDrawer,
                        onDone = onOrderAnotherCar,
                    )
                } else {
                    OrderMapScreenIos(
                        session = session,
                        onLoginClick = onLogin,
                        onPaymentClick = { onOpenPage(AppPage.Payment) },
                        onMenu = onOpenDrawer,
                    )
                }
            }
            RootDest.Order -> {
                Box(Modifier.fillMaxSize()) {
                    // Order with an open passenger order means MarkRoot's "another car" flag is set,
                    // so forPassenger becomes false.
                    val forPassenger = session.passengerOrderId == null
                    val onOrderCreated = remember(session) {
                        { id: String ->
                            // Storing the id in the session lets the Live branch find it. Clearing
                            // MarkRoot's flag shows that ride, also when it was the one open before.
                            session.passengerOrderId = id
                            onOrderOpened()
                        }
                    }
                    OrderMapScreenIos(
                        session = session,
                        forPassenger = forPassenger,
                        onLoginClick = onLogin,
                        onPaymentClick = { onOpenPage(AppPage.Payment) },
                        onMenu = onOpenDrawer,
                        onOrderCreated = onOrderCreated,
                    )
                }
            }
        }
}
