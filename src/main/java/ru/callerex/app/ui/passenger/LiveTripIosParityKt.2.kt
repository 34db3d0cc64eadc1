/*
 * Renders a one-row driver summary for a passenger's ongoing trip: a car picture chosen by skin, a
 * thin divider, the driver's name, vehicle and plate, then circular action buttons. Callers pass
 * plain strings and three callbacks. The card holds no state and only decides what to show, so
 * blank fields hide or replace parts of it. Every button goes through the shared round action
 * helper, which wraps an icon in a clickable circular surface.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.map.MarkLiveMapArt
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

// Compact driver card of the passenger live trip screen with its round action buttons.
@Composable
private fun CompactDriverCardParity(
    driverName: String,
    plate: String,
    vehicle: String,
    phone: String,
    skin: String,
    onCall: (String) -> Unit,
    onShare: () -> Unit,
    onOrderAnother: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is at least 70dp tall, so the 68dp car image fits with a little slack; taller
    // content can still make the row grow.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The skin string is passed to MarkLiveMapArt.skinResource, and its result is loaded as a
        // drawable resource for the picture.
        Image(
            painter = painterResource(MarkLiveMapArt.skinResource(skin)),
            contentDescription = "Автомобиль водителя",
            modifier = Modifier.size(width = 54.dp, height = 68.dp),
        )
        // A thin vertical divider, 52dp tall, drawn in the road colour at 20% opacity, separates
        // the image from the text.
        Box(
            Modifier
                .width(1.dp)
                .height(52.dp)
                .background(markRoad.copy(alpha = .20f))
        )
        // weight(1f) gives this column all the width left after the fixed-size image, divider and
        // 44dp buttons, so a long name is cut to one line instead of pushing the buttons off the
        // row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(driverName, color = markInk, fontFamily = markManrope, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            // A blank vehicle string, such as "" or "  ", shows the fallback label instead of an
            // empty line.
            Text(vehicle.ifBlank { "Автомобиль" }, color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // The plate appears as a chip only when it is non-blank. A 99dp corner radius exceeds
            // half the chip height, so both ends stay fully round. The background comes before the
            // padding, so the fill covers the padded area.
            if (plate.isNotBlank()) Text(plate, color = markInk, fontFamily = markManrope, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, modifier = Modifier.background(markField, RoundedCornerShape(99.dp)).padding(horizontal = 7.dp, vertical = 3.dp))
        }
        RoundTripActionParity(
            label = "Заказать ещё такси",
            icon = Icons.Outlined.Add,
            contentDescription = "Заказать ещё такси",
            onClick = onOrderAnother,
        )
        // The call button is left out when no phone is known, which leaves two buttons. When it is
        // shown, it passes the phone string to onCall rather than dialling itself.
        if (phone.isNotBlank()) {
            RoundTripActionParity(
                label = "Позвонить",
                icon = Icons.Outlined.Call,
                contentDescription = "Позвонить",
                onClick = { onCall(phone) },
            )
        }
        RoundTripActionParity(
            label = "Поделиться",
            icon = Icons.Outlined.Share,
            contentDescription = "Поделиться",
            onClick = onShare,
        )
    }
}

@Composable
private fun RoundTripActionParity(label: String, icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Giving Surface an onClick makes the whole 44dp circle the touch target.
    // RoundedCornerShape(50) means 50 percent corners, which turns the square into a circle.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(50),
        color = markField,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The 20dp icon is centred, leaving a 12dp margin on each side inside the 44dp circle.
            Icon(icon, contentDescription = contentDescription, tint = markInk, modifier = Modifier.size(20.dp))
        }
    }
}
