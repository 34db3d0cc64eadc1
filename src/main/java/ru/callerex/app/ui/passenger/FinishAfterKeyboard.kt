/*
 * Two helpers for route entry. One drops focus and the keyboard and runs a callback after a fixed
 * 280 ms pause. The other packs the origin, the destination and any intermediate addresses into
 * the arguments of session.api.quotePoints and returns the JSONObject that call yields.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

// Завершение ввода адреса с паузой, пока убирается клавиатура.
internal fun finishAfterKeyboard(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    finishing: MutableState<Boolean>,
    action: () -> Unit,
) {
    // The finishing flag keeps a pending autofocus from reopening the keyboard meanwhile.
    finishing.value = true
    focusManager.clearFocus()
    keyboardController?.hide()
    // Runs in the caller's scope. If that scope is cancelled during the delay, the action never
    // runs.
    scope.launch {
        delay(280)
        action()
    }
}

// Запрос цены по точкам маршрута: промежуточные адреса уходят массивом label/latitude/longitude.
private fun quotePointsRequest(
    session: SessionViewModel,
    oLa: Double,
    oLo: Double,
    dLa: Double,
    dLo: Double,
    originLabel: String,
    destLabel: String,
    routeAddresses: List<RouteAddress>,
    carClass: String,
): JSONObject {
    // The array keeps the order of routeAddresses. An empty list still produces an empty array,
    // which is passed on unchanged.
    val addrArr = JSONArray().also { a ->
        routeAddresses.forEach { c ->
            a.put(
                JSONObject()
                    .put("label", c.label)
                    .put("latitude", c.lat)
                    .put("longitude", c.lon)
            )
        }
    }
    return session.api.quotePoints(
        oLa, oLo, dLa, dLo,
        originLabel,
        destLabel,
        addrArr,
        carClass,
    )
}
