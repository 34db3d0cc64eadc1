/*
 * The support chat: the account's support messages, oldest first, optionally tied to one trip,
 * and a field to send a new one. The trip is picked in the SupportTripPicker panel, which
 * slides up from the bottom; the messages are fetched again whenever the trip changes or a message
 * has been sent. Used as the account Support page and as the live trip's support sheet.
 */
package ru.callerex.app.ui.account

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markRoad

/**
 * orderId preselects the trip ("" for none); onClose is the header's back button.
 */
@Composable
fun SupportChat(session: SessionViewModel, orderId: String, onClose: () -> Unit) {
    // This scope launches the sends and is handed to the picker. It is cancelled when the chat
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Density is read once as a plain Float. The picker uses it to convert drag pixels into the
    // panel's dp height.
    val density = LocalDensity.current.density
    val messages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val options = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The selection starts from orderId. Any change to it, including a pick in the panel, restarts
    // the load effect below.
    val selection = remember { mutableStateOf(orderId) }
    val choosing = remember { mutableStateOf(false) }
    // The panel height is kept in dp and starts at 360. The picker changes it directly while its
    // header is dragged.
    val panelHeight = remember { mutableStateOf(360f) }
    val text = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Bumped after a message is sent, so the effect below fetches the thread again.
    val sent = remember { mutableIntStateOf(0) }
    // The picker is created once and holds these state objects, so its edits drive this screen.
    // The density and scope it keeps are those from the first composition.
    val panel = remember { SupportTripPicker(panelHeight, density, scope, choosing, options, selection) }

    // A change to either key cancels a load still running and starts a new one for the current
    // selection, which is "" when no trip is chosen.
    LaunchedEffect(selection.value, sent.intValue) {
        runCatching { withContext(Dispatchers.IO) { session.api.accountSupport(selection.value) } }
            .onSuccess {
                // Both lists are replaced as a whole. The "orders" array supplies the picker's
                // entries. On failure the previous messages and options stay on screen.
                messages.value = it.optJSONArray("messages").objects().sortedWith(JsonIdComparator())
                options.value = it.optJSONArray("orders").objects()
            }
            .onFailure { notice.value = it.message ?: "Не удалось загрузить обращения" }
    }

    // The Box lets the trip picker overlay the bottom of the chat column without moving it.
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            AccountHeader("Поддержка", "Поможем с поездкой", onClose)
            // The label is looked up among the loaded orders. If the selection is not among them,
            // for example before the first load returns, the raw id is shown: "42" becomes "Заказ
            // 42". A blank selection shows the no-trip text.
            val trip = options.value.firstOrNull { it.optString("id") == selection.value }
            // Tapping the trip card only opens the picker panel. The selection changes when an
            // entry inside the panel is picked.
            Surface(
                onClick = { choosing.value = true },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = RoundedCornerShape(16.dp),
                color = markField,
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("Поездка", color = markRoad, fontSize = 12.sp)
                    Text(
                        trip?.optString("label") ?: if (selection.value.isBlank()) "Без поездки" else "Заказ ${selection.value}",
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 14.sp,
                    )
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (messages.value.isEmpty()) Text("Напишите, чем мы можем помочь", color = markRoad, fontSize = 14.sp)
                messages.value.forEach { m ->
                    // The user's own messages sit on the right, the service's replies on the left.
                    val mine = m.optString("from", "user") == "user"
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                    ) {
                        Text(
                            m.optString("message"),
                            modifier = Modifier
                                .background(if (mine) Color(0xFFEFF8C8) else markField, RoundedCornerShape(16.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            fontSize = 14.sp,
                        )
                        Text(m.optString("date"), color = markRoad, fontSize = 11.sp)
                    }
                }
            }
            Column(Modifier.padding(horizontal = 16.dp)) { AccountNotice(notice.value) }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field and the button split the row by weight, 1 to 0.8, so the field gets
                // about 56% of the remaining width.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    label = { Text("Сообщение") },
                    modifier = Modifier.weight(1f),
                )
                // The button is disabled while a send is in flight, which blocks double sends.
                MarkPrimaryButton("Отправить", enabled = !sending.value, modifier = Modifier.weight(0.8f), compact = true) {
                    scope.launch {
                        sending.value = true
                        // The text is cleared and sent is bumped only if sendSupportMessage
                        // returns without throwing, and the bump triggers a fresh load of the
                        // thread. The block's last value "" clears the notice. A failure's message
                        // replaces the notice instead.
                        notice.value = runCatching {
                            withContext(Dispatchers.IO) { sendSupportMessage(session, text.value, selection) }
                            text.value = ""
                            sent.intValue++
                            ""
                        }.getOrElse { it.message ?: "Не удалось отправить" }
                        // sending is reset after both success and failure, so the button comes
                        // back either way.
                        sending.value = false
                    }
                }
            }
        }
        // The lambda passed to each slide gets the panel's full height, so the panel moves in from
        // just below the bottom edge and back out to it.
        AnimatedVisibility(
            visible = choosing.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            // Content is an extension on AnimatedVisibilityScope declared inside
            // SupportTripPicker. with(panel) makes it callable here, and AnimatedVisibility
            // supplies the scope receiver.
            with(panel) { Content() }
        }
    }
}
