/*
 * Renders the passenger's order panel: origin and destination fields, a cash-or-card toggle, an
 * error line, the fare from the current quote, and an order button. All state is passed in as
 * MutableState from the caller. This composable reads those values and writes user edits and
 * choices back into them, and Compose redraws the panel when any of them changes. Network-style
 * work (payment updates and order creation) runs in coroutines on the caller's scope, so clicks
 * never block composition.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.account.payCash
import ru.callerex.app.ui.account.saveDriverTransferPayment
import ru.callerex.app.ui.theme.MarkLogo
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markRoad

// ── Экран карты ───────────────────────────────────────────────────────────────

@Composable
internal fun OrderMapScreenContent(
    session: SessionViewModel,
    onOpenLogin: () -> Unit,
    scope: CoroutineScope,
    originLabel: MutableState<String>,
    destLabel: MutableState<String>,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    pickingDest: MutableState<Boolean>,
    paymentCash: MutableState<Boolean>,
    error: MutableState<String?>,
    quote: MutableState<JSONObject?>,
) {
    // navigationBarsPadding keeps the panel above the system navigation bar, and spacedBy puts a
    // fixed 9 dp gap between each child.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(
                start = 16.dp,
                end = 16.dp,
                top = 13.dp,
                bottom = 13.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        MarkLogo(Modifier.align(Alignment.CenterHorizontally), 104.dp)
        // Typing writes only the label text into originLabel. The origin coordinates are not
        // changed here.
        OutlinedTextField(
            value = originLabel.value,
            onValueChange = { originLabel.value = it },
            label = { Text("Откуда") },
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            modifier = Modifier.fillMaxWidth().height(58.dp),
        )
        // The trailing picker gets both coordinate pairs and the pickingDest flag. That same flag
        // also switches the caption at the right of the fare row.
        OutlinedTextField(
            value = destLabel.value,
            onValueChange = { destLabel.value = it },
            label = { Text("Куда") },
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            modifier = Modifier.fillMaxWidth().height(58.dp),
            trailingIcon = {
                PickDestinationButton(originLat, originLon, destLat, destLon, pickingDest)
            },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The flag is set before the coroutine is launched, so the highlight moves on the next
            // recomposition whatever the update call does. Both buttons read the one boolean, so
            // exactly one of them is ever accented.
            OutlinedButton(
                onClick = {
                    paymentCash.value = true
                    scope.launch { payCash(session) }
                },
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (paymentCash.value) markAccent else markField,
                ),
                modifier = Modifier.weight(1f).height(42.dp),
            ) { Text("Наличные") }
            OutlinedButton(
                onClick = {
                    paymentCash.value = false
                    scope.launch { runCatching { withContext(Dispatchers.IO) { saveDriverTransferPayment(session) } } }
                },
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (!paymentCash.value) markAccent else markField,
                ),
                modifier = Modifier.weight(1f).height(42.dp),
            ) { Text("Картой") }
        }
        // Nothing is drawn while error is null. createPassengerOrder below is one writer of this
        // value.
        error.value?.let {
            Text(it, color = markDanger, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Стоимость поездки", color = markRoad, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The quote's kopeck amount is integer-divided by 100, so 12345 becomes "123 ₽"
                // and leftover kopecks are dropped. A quote without the key gives optInt's default
                // of 0, which shows as "0 ₽". A null quote shows the route prompt instead.
                val fare = quote.value?.let { "${it.optInt("fare_kopecks") / 100} ₽" } ?: "Укажите маршрут"
                Text(fare, color = markInk, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
            // While pickingDest is true, this caption tells the user that a map point is being
            // chosen.
            Text(
                if (pickingDest.value) "Точка на карте" else "MARK",
                color = markRoad,
                fontSize = 11.sp,
            )
        }
        // A logged-out user can always press the button, which leads to login. A logged-in user
        // can press it only once a quote exists.
        MarkPrimaryButton(
            text = if (session.loggedIn) "Заказать" else "Войти и заказать",
            enabled = !session.loggedIn || quote.value != null,
        ) {
            if (!session.loggedIn) {
                onOpenLogin()
            } else {
                // The quote is read again at click time and captured as q, so the coroutine works
                // with the quote as it was when the button was pressed.
                val q = quote.value ?: return@MarkPrimaryButton
                scope.launch {
                    // The current payment choice is passed along with the captured quote. Any
                    // message from it goes into error and appears above the fare row.
                    createPassengerOrder(session, error, q, paymentCash)
                }
            }
        }
    }
}
