/*
 * Wraps map content in a frame that, when enabled, tilts it backward with a perspective graphics
 * layer and draws a fixed navigation chevron over it. The content lambda receives the modifier to
 * apply, so the caller picks which node gets the tilt. When disabled, it gets a plain fill
 * modifier and no chevron is drawn. The land-colored background shows wherever the tilted content
 * no longer covers the clipped frame.
 */
package ru.callerex.app.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Background shown behind and around the tilted content.
 */
val MarkNavLand = Color(0xFFD8E4D2)

@Composable
fun MarkNav3dFrame(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    val density = LocalDensity.current.density
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clip(RectangleShape)
            .background(MarkNavLand),
    ) {
        // Returning early skips both the tilt layer and the chevron.
        if (!enabled) {
            content(Modifier.fillMaxSize())
            return@BoxWithConstraints
        }

        // Remembered per density so the layer block is reused across recompositions; the camera
        // distance is multiplied by density so the perspective strength does not depend on screen
        // density.
        val tiltBlock: GraphicsLayerScope.() -> Unit = remember(density) {
            {
                rotationX = 36f
                cameraDistance = 13f * density
                // Pivoting on the bottom center keeps the near edge in place while the top
                // recedes; the scale-up offsets how much the far edge shrinks.
                transformOrigin = TransformOrigin(0.5f, 1f)
                scaleX = 1.28f
                scaleY = 1.42f
            }
        }
        content(Modifier.fillMaxSize().graphicsLayer(tiltBlock))
        val chevronSize = 64.dp
        // Pushes the chevron below the center by 12% of the frame height, so an 800 dp frame moves
        // it 96 dp down.
        val chevronTopMargin = maxHeight * 0.12f
        val chevronModifier = Modifier
            .align(Alignment.Center)
            .offset(y = chevronTopMargin)
            .size(chevronSize)
        // Needs no keys because size and dp-to-pixel conversion are read from the DrawScope on
        // every draw.
        val drawChevron: DrawScope.() -> Unit = remember {
            {
                val cx = size.width / 2f
                val cy = size.height / 2f
                drawCircle(
                    color = Color.Black.copy(alpha = 0.24f),
                    radius = size.minDimension * 0.25f,
                    center = Offset(cx, cy + size.height * 0.12f),
                )
                // Arrow with its tip at top center, wings at the lower corners and an inner notch
                // at 66% height; it is filled first, then outlined.
                val arrow = Path().apply {
                    moveTo(cx, size.height * 0.08f)
                    lineTo(size.width * 0.82f, size.height * 0.82f)
                    lineTo(cx, size.height * 0.66f)
                    lineTo(size.width * 0.18f, size.height * 0.82f)
                    close()
                }
                drawPath(arrow, color = Color(0xFFFFC83D))
                drawPath(
                    arrow,
                    color = Color(0xFF1E2329),
                    style = Stroke(width = 3.2.dp.toPx()),
                )
                // Light stroke along the left wing.
                drawLine(
                    color = Color.White.copy(alpha = 0.82f),
                    start = Offset(cx - size.width * 0.05f, size.height * 0.22f),
                    end = Offset(size.width * 0.31f, size.height * 0.62f),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
        Canvas(chevronModifier, onDraw = drawChevron)
    }
}
