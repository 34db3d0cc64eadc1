/*
 * Draws a full-screen address search panel with a photo header carrying the side title, a capsule
 * search row, a status line and a scrolling list of place results. Every piece of screen state
 * comes in as a MutableState owned by the caller, so reading it here makes the panel recompose
 * when the caller changes it. The text field writes queryState, and the clear button empties both
 * queryState and resultsState. Back, map and result taps all leave through finishAfterKeyboard or
 * AddressSearchItem, with the same focus manager, keyboard controller, scope and
 * finishingState.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.callerex.app.ui.theme.MarkCabinHero
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad
import ru.callerex.app.ui.theme.markWarn
import ru.callerex.app.ui.theme.markWarnBg

/**
 * Holds the dependencies and shared states so the composable body needs no parameters;
 * resultsState, searchErrorState and searchingState are only read here, apart from the clear
 * button resetting the results.
 */
internal class AddressSearchPanel(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val closeScope: CoroutineScope,
    private val onPick: (String, Double, Double) -> Unit,
    private val sideTitle: String,
    private val onClose: () -> Unit,
    private val focusRequester: FocusRequester,
    private val queryState: MutableState<String>,
    private val showMapButton: Boolean,
    private val onMap: () -> Unit,
    private val finishingState: MutableState<Boolean>,
    private val resultsState: MutableState<List<PlaceHit>>,
    private val searchErrorState: MutableState<String?>,
    private val searchingState: MutableState<Boolean>,
) {
    @Composable
operator fun invoke() {
    // The status and navigation bar insets keep the header and the list out from under the system
    // bars.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The box height equals the hero height, so the gradient overlay and the title pill line
        // up with the picture's bottom edge.
        Box(Modifier.fillMaxWidth().height(142.dp)) {
            MarkCabinHero(modifier = Modifier.fillMaxWidth(), height = 142.dp)
            // Darkens the lower part of the picture, from clear to 35% black, so the dark title
            // pill stands out against it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f))),
                    ),
            )
            // Modifier order matters here: the padding before background offsets the pill from the
            // corner, and the padding after it is the pill's inner spacing.
            Text(
                sideTitle,
                Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = 14.dp)
                    .background(markInk.copy(alpha = 0.92f), CircleShape).padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
        }
        // The outer paddings set the capsule's margins, the background paints the capsule, and the
        // last padding insets the buttons 7dp by 5dp inside it.
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .padding(top = 12.dp, bottom = 8.dp)
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .background(markField, CircleShape)
                .padding(horizontal = 7.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back sends onClose through finishAfterKeyboard with the same focus, keyboard, scope
            // and finishingState that the map button uses with onMap, so both exits finish the
            // same way.
            val onCloseAction: () -> Unit = {
                        finishAfterKeyboard(
                            focusManager,
                            keyboardController,
                            closeScope,
                            finishingState,
                            onClose,
                        )
                    }
            // Passing the action as the first argument makes the Surface clickable, and its 44dp
            // size gives the whole circle as the touch target.
            Surface(
                onCloseAction,
                Modifier.size(44.dp),
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 3.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Outlined.ArrowBack,
                        contentDescription = "Назад",
                        tint = markInk,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
            // weight(1f) lets the field take whatever width the fixed 44dp buttons leave, and the
            // caller's focusRequester lets the caller move focus into it.
            BasicTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .padding(horizontal = 4.dp),
                textStyle = TextStyle(
                    color = markInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = markManrope,
                ),
                singleLine = true,
                cursorBrush = SolidColor(markInk),
                decorationBox = { inner ->
                    SearchSideTitle(sideTitle, queryState, inner)
                },
            )
            // The clear button exists only while there is text, so the row holds two or three
            // buttons depending on the query.
            if (queryState.value.isNotEmpty()) {
                Surface(
                    {
                                // Clearing the results along with the query empties the list at
                                // once instead of leaving rows for the old text.
                                queryState.value = ""
                                resultsState.value = emptyList()
                            },
                    Modifier.size(44.dp),
                    shape = CircleShape,
                    color = Color.White,
                    shadowElevation = 3.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = null,
                            tint = markInk,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            // Shown only when the caller enables it, and it exits through onMap in the same way
            // back exits through onClose.
            if (showMapButton) {
                Surface(
                    {
                                finishAfterKeyboard(
                                    focusManager,
                                    keyboardController,
                                    closeScope,
                                    finishingState,
                                    onMap,
                                )
                            },
                    Modifier.size(44.dp),
                    shape = CircleShape,
                    color = Color.White,
                    shadowElevation = 3.dp,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Outlined.Map,
                            contentDescription = "На карте",
                            tint = markInk,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }

        // The error banner depends only on searchErrorState, so it can appear next to the
        // searching line.
        searchErrorState.value?.let { err ->
            Text(
                err,
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .background(markWarnBg, RoundedCornerShape(12.dp))
                    .padding(10.dp),
                color = markWarn,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = markManrope,
            )
        }
        // Searching wins over the empty hint. For example, a query of "а " trims to one character
        // and shows no hint, while "ал" with no results and no error shows "Ничего не нашли".
        if (searchingState.value) {
            Text(
                "Ищем…",
                Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                color = markRoad,
                fontSize = 14.sp,
                fontFamily = markManrope,
            )
        } else if (queryState.value.trim().length >= 2 &&
            resultsState.value.isEmpty() &&
            searchErrorState.value == null
        ) {
            // Empty-result hint only once the query has at least two characters.
            Text(
                "Ничего не нашли",
                Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                color = markRoad,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = markManrope,
            )
        }
        // fillMaxSize here takes all the height left below the search row and the status lines.
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The list is read once, so the item count and the rows all come from the same
            // snapshot of the results.
            val list = resultsState.value
            // Each row gets the whole list and its index together with the exit dependencies, so
            // picking a row goes through AddressSearchItem and onPick.
            items(list.size) { idx ->
                        AddressSearchItem(
                            list,
                            idx,
                            focusManager,
                            keyboardController,
                            closeScope,
                            onPick,
                            finishingState,
                        )
                    }
            // The trailing 40dp spacer lets the last result scroll up past the bottom edge.
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

}
