/*
 * Shows a bottom panel where the user picks which trip a support request refers to. It works on
 * state owned by the caller. panelHeight sizes the panel and changes as the header is dragged. The
 * panel closes when choosing is set to false, which happens on the Done button, on picking an
 * entry, or when a drag leaves the panel shorter. selection receives the id of the picked entry. A
 * fixed first entry with an empty id is always listed before the supplied options.
 */
package ru.callerex.app.ui.account

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk

/**
 * Holds only references to the caller's states, so every change made here is visible to whoever
 * created them.
 */
internal class SupportTripPicker(
    private val panelHeight: MutableState<Float>,
    private val density: Float,
    private val scope: CoroutineScope,
    private val choosing: MutableState<Boolean>,
    private val options: MutableState<List<JSONObject>>,
    private val selection: MutableState<String>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            Modifier.fillMaxWidth().height(panelHeight.value.dp)
                .background(Color.White, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
        ) {
            // Panel height at the start of the current drag on the header
            var dragStartHeight = 0f
            // The header row is the drag handle. Keying pointerInput on Unit sets up the gesture
            // detector once instead of restarting it on each recomposition.
            Row(
                Modifier.fillMaxWidth().pointerInput(Unit) {
                    detectVerticalDragGestures(
                        onDragStart = { dragStartHeight = panelHeight.value },
                        onDragEnd = {
                            if (panelHeight.value < dragStartHeight) {
                                // The panel closes only if it ended shorter than when the drag
                                // began, meaning a net downward drag. A net upward drag leaves it
                                // open at the new height.
                                scope.launch { choosing.value = false }
                            }
                        },
                    ) { change, dragAmount ->
                        change.consume()
                        // dragAmount is in pixels and the height is in dp, so it is divided by
                        // density. Subtracting makes an upward drag grow the panel: dragging -30
                        // px at density 3 adds 10 dp.
                        panelHeight.value -= dragAmount / density
                    }
                }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Выбрать поездку",
                    color = markInk,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 17.sp,
                    modifier = Modifier.weight(1f)
                )
                // Closes the panel without touching selection, so the previous choice is kept.
                TextButton(onClick = { choosing.value = false }) { Text("Готово") }
            }
            // weight(1f) gives the list whatever height is left below the header, and the list
            // scrolls when the entries do not fit.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                (listOf(JSONObject().put("id", "").put("label", "Без поездки")) + options.value).forEach { option ->
                    val id = option.optString("id")
                    // Tapping an entry stores its id and closes the panel, so the first entry's
                    // empty id stands for no trip.
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = markField,
                        onClick = {
                            selection.value = id
                            choosing.value = false
                        }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                option.optString("label"),
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 14.sp
                            )
                            // A blank id gets fixed text. Other entries show date and status, and
                            // optString yields an empty string for any missing key.
                            Text(
                                if (id.isBlank()) "Обращение не привязано к поездке" else "${option.optString("date")} · ${option.optString("status")}",
                                color = Color(0xFF64748B),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
