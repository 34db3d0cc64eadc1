/*
 * Draws the fare picker, a row of four car-class tiles, each with its price read from the shared
 * quote JSON, and a larger card for the selected class when showFareDetails is set. Tapping a tile
 * writes selectedCarClass, and tapping the already selected tile calls settleFare with the sheet's
 * shared height and drag state instead. Both the tiles and the card send their price through
 * FarePriceText, which picks a loading, missing or struck-out placeholder, or a whole-unit amount.
 * The card also records its bottom edge in fareHeroBottom, but only while fareAtRest reports true.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import ru.callerex.app.R
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markManrope

@Composable
internal fun AnimatedVisibilityScope.FareSheetContent(
    maxFareSheetPx: Float,
    density: Density,
    scope: CoroutineScope,
    selectedCarClass: MutableState<String>,
    quote: MutableState<JSONObject?>,
    fareAnimationJob: MutableState<Job?>,
    fareHeightLocked: MutableState<Boolean>,
    fareDragHeightPx: MutableState<Float>,
    fareCurrentHeightPx: MutableState<Float>,
    fareCompactHeightPx: MutableState<Float>,
    fareDragging: MutableState<Boolean>,
    fareExpanded: MutableState<Boolean>,
    originLat: MutableState<Double?>,
    destLat: MutableState<Double?>,
    showFareDetails: MutableState<Boolean>,
    quoteFailed: MutableState<Boolean>,
    fareHeroBottom: MutableState<Dp>
) {
    // Shared by every price text, this alpha runs from 0.12 to 0.25 over 900 ms and back, without
    // end. Only the loading placeholder reads it.
    val priceAlpha = rememberInfiniteTransition(label = "fare loading").animateFloat(
        initialValue = 0.12f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse),
        label = "price pulse"
    )
    // The list order sets the tile order. The first element of each entry must match the keys used
    // in class_availability and class_fares, and selectedCarClass must always hold one of these
    // four keys, or the first call below throws.
    val fareCars = listOf(
        Triple("ECONOMY", "\u042d\u043a\u043e\u043d\u043e\u043c", R.drawable.fare_car_economy),
        Triple("COMFORT", "\u041a\u043e\u043c\u0444\u043e\u0440\u0442", R.drawable.fare_car_comfort),
        Triple("COMFORT_PLUS", "\u041a\u043e\u043c\u0444\u043e\u0440\u0442+", R.drawable.fare_car_comfort_plus),
        Triple("BUSINESS", "\u0411\u0438\u0437\u043d\u0435\u0441", R.drawable.fare_car_business)
    )
    // Each tile has weight 1f, so the four tiles split the width evenly, with 6 dp between them.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((carClass, label, icon) in fareCars) {
            val selected = selectedCarClass.value == carClass
            // A class is unavailable only when the quote explicitly marks it so
            val unavailable = quote.value?.optJSONObject("class_availability")?.optBoolean(carClass, true) == false
            // The background and border are set before clickable and padding, so the highlight and
            // the touch area both cover the whole tile, padding included.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(if (selected) Color(0xFFF6FBE5) else markField, RoundedCornerShape(18.dp))
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) Color(0xFFBADA37) else Color(0xFFE5E9EA),
                        RoundedCornerShape(18.dp)
                    )
                    .clickable(enabled = !unavailable) {
                        // Tapping the selected class again settles the sheet instead of reselecting
                        if (selected) {
                            // The final true argument and the sheet state are passed through
                            // unchanged. This call does not touch selectedCarClass.
                            settleFare(
                                scope, fareAnimationJob, fareHeightLocked, fareDragHeightPx, fareCurrentHeightPx,
                                fareCompactHeightPx, fareDragging, fareExpanded, originLat, destLat, showFareDetails,
                                maxFareSheetPx, true
                            )
                        } else {
                            selectedCarClass.value = carClass
                        }
                    }
                    .padding(5.dp)
            ) {
                Image(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(54.dp)
                )
                Text(
                    text = label,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope,
                    maxLines = 1
                )
                // With class_fares present, optInt returns 0 for a class missing from it, so that
                // tile shows 0. Without class_fares, every tile shows the same fare_kopecks. The
                // value is null until a quote arrives, for example class_fares {"COMFORT":42050}
                // gives COMFORT 42050.
                val kopecks = quote.value?.let { quoteObj ->
                    val classFares = quoteObj.optJSONObject("class_fares")
                    if (classFares != null) classFares.optInt(carClass) else quoteObj.optInt("fare_kopecks")
                }
                // -1 marks a class that cannot be ordered
                val fareKopecks = if (unavailable) -1 else kopecks
                // Crossfade is keyed on the integer, so the old text fades into the new one over
                // 360 ms only when the value changes. This includes the change from null to a
                // price and from a price to -1.
                Crossfade(targetState = fareKopecks, animationSpec = tween(durationMillis = 360), label = "fare price") { targetState ->
                    FarePriceText(targetState, quoteFailed, priceAlpha, 11.sp)
                }
            }
        }
    }
    if (showFareDetails.value) {
        val selectedOption = fareCars.first { it.first == selectedCarClass.value }
        // onGloballyPositioned comes before background and padding, so the recorded bounds span
        // the whole card, padding included.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    if (fareAtRest(maxFareSheetPx, fareDragging, fareHeightLocked, fareDragHeightPx, fareExpanded, fareCompactHeightPx)) {
                        // boundsInRoot is in pixels relative to the root layout, and density
                        // converts its bottom edge to dp. While the sheet is dragged or moving, no
                        // value is written, so fareHeroBottom keeps the last resting position.
                        fareHeroBottom.value = with(density) { coordinates.boundsInRoot().bottom.toDp() }
                    }
                }
                .background(markField, RoundedCornerShape(22.dp))
                .padding(14.dp)
        ) {
            Image(
                painter = painterResource(selectedOption.third),
                contentDescription = selectedOption.second,
                modifier = Modifier.fillMaxWidth().height(100.dp)
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    text = selectedOption.second,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
                // This repeats the tile lookup for the selected class but ignores
                // class_availability, so the card never gets the struck-out form.
                val heroKopecks = quote.value?.let { quoteObj ->
                    val classFares = quoteObj.optJSONObject("class_fares")
                    if (classFares != null) classFares.optInt(selectedCarClass.value) else quoteObj.optInt("fare_kopecks")
                }
                Crossfade(targetState = heroKopecks, animationSpec = tween(durationMillis = 360), label = "hero price") { targetFare ->
                    FarePriceText(targetFare, quoteFailed, priceAlpha, 18.sp)
                }
            }
        }
    }
}

@Composable
private fun FarePriceText(
    fareKopecks: Int?,
    quoteFailed: MutableState<Boolean>,
    priceAlpha: State<Float>,
    fontSize: TextUnit
) {
    // The branches are checked in order. A null fare means loading until quoteFailed is set. After
    // that it means failed, and any negative fare means the class cannot be ordered.
    when {
        // Price not known yet: pulse while the quote is loading
        fareKopecks == null && !quoteFailed.value -> Text(
            text = "--- \u20bd",
            color = Color.Black.copy(alpha = priceAlpha.value),
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope
        )
        // This branch handles a null fare after a failed quote, and a negative fare. Strikethrough
        // is added only for the negative case, so a failed quote shows the grey placeholder
        // without a line.
        fareKopecks == null || fareKopecks < 0 -> Text(
            text = "--- \u20bd",
            color = Color(0xFF848F72),
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope,
            textDecoration = if (fareKopecks != null) TextDecoration.LineThrough else null
        )
        else -> Text(
            text = "${fareKopecks / 100} \u20bd",
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope
        )
    }
}
