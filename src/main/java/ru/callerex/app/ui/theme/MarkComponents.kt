/*
 * Provides shared Compose pieces for the app's screens: image banners, floating circular buttons,
 * the main pill-shaped action button, an error banner, a pulsing dot and a minutes chip. Each is a
 * stateless composable drawn in the theme colours (markInk, markAccent and others) and, for text,
 * mostly markManrope. Each chains its own sizing after the caller's modifier. Taps go out only
 * through the onClick lambda passed in. The only internal state is the looping animation held by
 * MarkPulseDot's transition.
 */
package ru.callerex.app.ui.theme

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.R

@Composable
fun MarkLogo(
    modifier: Modifier = Modifier,
    width: Dp = 132.dp,
) {
    // Height is tied to width by a fixed factor, so one parameter scales both: the default 132dp
    // width gives a height of about 36.8dp. Fit keeps the whole picture inside that box.
    Image(
        painter = painterResource(R.drawable.mark_logo_wordmark),
        contentDescription = "MARK Такси",
        modifier = modifier
            .width(width)
            .height(width * 0.27884614f),
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun MarkArrivalHero(
    modifier: Modifier = Modifier,
    height: Dp = 168.dp,
) {
    // A null contentDescription makes accessibility services skip the picture as decorative. Crop
    // fills the full width at the fixed height, cutting off overflow instead of leaving empty
    // bands.
    Image(
        painter = painterResource(R.drawable.mark_arrival_city),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun MarkCabinHero(
    modifier: Modifier = Modifier,
    height: Dp = 142.dp,
) {
    // Uses the same fill-and-crop layout as MarkArrivalHero and differs only in drawable and
    // default height.
    Image(
        painter = painterResource(R.drawable.mark_cabin),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun MarkBurgerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Giving onClick to Surface makes the whole 48dp circle the tap target. The 0.96 alpha lets
    // whatever lies beneath show faintly.
    Surface(
        onClick = onClick,
        modifier = modifier.size(48.dp),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.96f),
        shadowElevation = 8.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Three 2dp bars with two 4dp gaps make a 14dp-tall stack, which the Box centres.
                // The Column takes the widest bar's 18dp width and, by default, aligns the shorter
                // bars to its start edge.
                listOf(14.dp, 18.dp, 10.dp).forEach { width ->
                    Box(
                        modifier = Modifier
                            .width(width)
                            .height(2.dp)
                            .background(markInk, RoundedCornerShape(99.dp)),
                    )
                }
            }
        }
    }
}

@Composable
fun MarkLocateButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
) {
    // Disabling the Surface while isLoading is true stops repeat taps until loading ends. The
    // semantics block supplies a spoken label and button role, because the icon has no text.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .semantics {
                contentDescription = "Моё местоположение"
                role = Role.Button
            },
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.96f),
        shadowElevation = 8.dp,
        enabled = !isLoading,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The spinner and the crosshair are both 20dp, so swapping them leaves the button
            // unchanged in size.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = markInk,
                )
            } else {
                // Crosshair: a ring with four ticks running out to the edges.
                Canvas(modifier = Modifier.size(20.dp)) {
                    val center = this.center
                    val stroke = 1.8.dp.toPx()
                    val radius = 5.4.dp.toPx()
                    drawCircle(markInk, radius = radius, style = Stroke(width = stroke))
                    // Each tick runs from the canvas edge toward the ring and stops radius plus
                    // stroke from the centre. On the 20dp canvas the top tick spans y 0 to 2.8dp,
                    // while the ring's outer edge sits at 3.7dp, leaving a 0.9dp gap.
                    drawLine(markInk, start = center.copy(y = 0f), end = center.copy(y = center.y - radius - stroke), strokeWidth = stroke)
                    drawLine(markInk, start = center.copy(y = size.height), end = center.copy(y = center.y + radius + stroke), strokeWidth = stroke)
                    drawLine(markInk, start = center.copy(x = 0f), end = center.copy(x = center.x - radius - stroke), strokeWidth = stroke)
                    drawLine(markInk, start = center.copy(x = size.width), end = center.copy(x = center.x + radius + stroke), strokeWidth = stroke)
                }
            }
        }
    }
}

@Composable
fun MarkRoundButton(
    label: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows label as a large glyph, with a slightly more opaque fill and deeper shadow than the
    // other round buttons.
    Surface(
        onClick = onClick,
        modifier = modifier.size(48.dp).semantics { contentDescription = description },
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.97f),
        shadowElevation = 10.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = markInk,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun MarkPrimaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    filled: Boolean = true,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The gradient look applies only to an enabled, filled, compact, non-danger button. Disabling
    // the button turns it off, so a disabled button never shows the gradient.
    val accentGradient = filled && !danger && enabled && compact
    // Default elevation is 4dp only for the flat filled accent button. The gradient variant gets
    // its own 12dp shadow from the modifier instead, and a pressed button always drops to 0dp.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // Order in the when matters: danger is checked first, so a danger button keeps its
                // tinted fill even when filled is false.
                danger -> Color(0xFFFFF0F0)
                !filled -> markField
                // The container is transparent so the gradient painted by the modifier chain shows
                // through. A solid container colour would cover it.
                accentGradient -> Color.Transparent
                else -> markAccent
            },
            contentColor = if (danger) markDanger else markInk,
            disabledContainerColor = Color(0xFFEEF4CD),
            disabledContentColor = Color(0xFF7B8460),
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = if (filled && !danger && !accentGradient) 4.dp else 0.dp,
            pressedElevation = 0.dp,
        ),
        modifier = modifier
            .fillMaxWidth()
            .height(if (compact) 50.dp else 54.dp)
            .then(
                if (accentGradient) {
                    // The shadow comes before the background, so its circle clip also bounds the
                    // gradient drawn after it.
                    Modifier
                        .shadow(
                            elevation = 12.dp,
                            shape = CircleShape,
                            ambientColor = Color(0x4796B01A),
                            spotColor = Color(0x4796B01A),
                        )
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFFE8FF69),
                                    markAccent,
                                    Color(0xFFCCE83A),
                                ),
                            ),
                            shape = CircleShape,
                        )
                } else {
                    // An empty Modifier leaves the chain unchanged for every non-gradient variant.
                    Modifier
                }
            ),
    ) {
        // No colour is set here, so the text takes the contentColor or disabledContentColor chosen
        // above.
        Text(
            text = text,
            fontFamily = markManrope,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun MarkError(
    message: String,
    modifier: Modifier = Modifier,
) {
    // Padding is applied after the background, so the tinted rounded area includes the 10dp inset
    // around the text.
    Text(
        text = message,
        modifier = modifier
            .fillMaxWidth()
            .background(markWarnBg, RoundedCornerShape(12.dp))
            .padding(10.dp),
        color = markWarn,
        fontFamily = markManrope,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun MarkPulseDot(modifier: Modifier = Modifier) {
    // Both values run on one transition with the same 900ms tween and Reverse mode, so they move
    // in step. A full grow-and-shrink cycle takes 1800ms.
    val transition = rememberInfiniteTransition(label = "pulse")
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )
    val glow by transition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )
    // Scale changes only drawing, not layout, so the 12dp dot swells to 13.8dp without pushing its
    // neighbours. Shadow elevation runs from 1.6dp to 6.4dp, and shadow alpha tracks glow.
    Box(
        modifier = modifier
            .size(12.dp)
            .scale(scale)
            .shadow(elevation = (8.dp * glow), shape = CircleShape, ambientColor = markAccent.copy(alpha = glow), spotColor = markAccent.copy(alpha = glow))
            .background(markAccent, CircleShape),
    )
}

@Composable
fun MarkEtaChip(
    minutes: Int,
    modifier: Modifier = Modifier,
) {
    // The background comes before the padding, so the dark pill covers the 14dp side insets.
    // Height is fixed at 42dp, and width wraps the two texts.
    Row(
        modifier = modifier
            .height(42.dp)
            .background(markInk, CircleShape)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // minutes is printed with toString and no formatting, so zero, negative or large values
        // appear exactly as given.
        Text(
            text = minutes.toString(),
            color = markAccent,
            fontFamily = markManrope,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = "мин",
            color = markAccent,
            fontFamily = markManrope,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
