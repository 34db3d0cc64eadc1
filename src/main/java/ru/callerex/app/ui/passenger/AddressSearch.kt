/*
 * The full-screen address search of the order map (origin, destination, stop). AddressSearch
 * owns the query, the results and the flags, runs runAddressSearch whenever the query changes and
 * draws AddressSearchPanel on a white page. AddressSearchItem is one result
 * row; tapping it goes through FinishPickAction.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.MarkPlaceIcons
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * side is "origin", "stop" or anything else for the destination. currentLabel is the starting
 * query. restrictToDistrict limits the search to the district; the bias point orders results by
 * distance.
 * The map button shows only with onPickFromMap.
 */
@Composable
internal fun AddressSearch(
    side: String,
    session: SessionViewModel,
    onDismiss: () -> Unit,
    onPicked: (String, Double, Double) -> Unit,
    currentLabel: String = "",
    districtCode: String = session.districtCode,
    restrictToDistrict: Boolean = false,
    biasLat: Double? = null,
    biasLon: Double? = null,
    onPickFromMap: (() -> Unit)? = null,
    autoFocus: Boolean = true,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val closeScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val query = remember { mutableStateOf(currentLabel) }
    val finishing = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<PlaceHit>>(emptyList()) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val searching = remember { mutableStateOf(false) }
    if (autoFocus) {
        LaunchedEffect(Unit) { focusAfterDelay(focusRequester, keyboardController, finishing) }
    }
    // Each keystroke restarts the effect, which cancels the search still waiting out its debounce.
    LaunchedEffect(query.value, districtCode, restrictToDistrict) {
        runAddressSearch(query, results, searching, searchError, session, districtCode, restrictToDistrict, biasLat, biasLon)
    }
    val title = when (side) {
        "origin" -> "Откуда"
        "stop" -> "Остановка"
        else -> "Куда"
    }
    Box(Modifier.fillMaxSize().background(Color.White)) {
        AddressSearchPanel(
            focusManager, keyboardController, closeScope, onPicked, title, onDismiss, focusRequester, query,
            onPickFromMap != null, onPickFromMap ?: {}, finishing, results, searchError, searching,
        )()
    }
}

@Composable
internal fun AddressSearchItem(
    list: List<PlaceHit>,
    idx: Int,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    closeScope: CoroutineScope,
    onPick: (String, Double, Double) -> Unit,
    finishingState: MutableState<Boolean>,
) {
    val hit = list[idx]
    Row(
        Modifier
            .fillMaxWidth()
            .background(markField, RoundedCornerShape(16.dp))
            .clickable(onClick = FinishPickAction(onPick, hit, focusManager, keyboardController, closeScope, finishingState))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(MarkPlaceIcons.glyph(hit.icon), fontSize = 18.sp)
        Column {
            Text(hit.label, color = markInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
            hit.note?.let { Text(it, color = markRoad, fontSize = 13.sp, fontFamily = markManrope) }
        }
    }
}
