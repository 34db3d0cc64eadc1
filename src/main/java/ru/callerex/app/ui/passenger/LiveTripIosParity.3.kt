/*
 * Renders the bottom-sheet content for choosing among active rides, plus a reusable tappable
 * action row. The sheet walks a JSONArray of ride objects and draws one row per object, reading
 * each field with the lenient opt* accessors so that absent keys fall back to defaults instead of
 * throwing. The row whose "id" equals selectedRideId is tinted with the accent colour and tagged
 * "ваша". Tapping any other row reports that id through onPick. Closing is left to the caller
 * through onClose, and this code holds no state of its own.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.json.JSONArray
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markHairline
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markInkSoft
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markTextOnAccent

/**
 * Expects array to hold ride objects with keys such as id, capacity_class, is_city_trip,
 * origin_name, origin_address, destination_name, fare_amount, estimated_distance_km and status.
 * Rows appear in array order, and an empty array leaves only the handle and the header.
 */
@Composable
internal fun RidePickerSheetParity(
  array: JSONArray,
  selectedRideId: String,
  onClose: () -> Unit,
  onPick: (String) -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .navigationBarsPadding()
      .padding(horizontal = 18.dp)
      .padding(bottom = 32.dp),
    verticalArrangement = Arrangement.spacedBy(9.dp),
  ) {
    // The 30dp box reserves the top strip and centres a 42×5dp pill inside it as the sheet's drag
    // handle.
    Box(Modifier.fillMaxWidth().height(30.dp), Alignment.TopStart) {
      Box(
        Modifier
          .align(Alignment.TopCenter)
          .padding(top = 8.dp)
          .size(42.dp, 5.dp)
          .background(Color(0xFFBFC3C7), RoundedCornerShape(50)),
      )
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        "Активные поездки",
        fontFamily = markManrope,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 21.sp,
        color = markInk,
        modifier = Modifier.weight(1f),
      )
      // The close button is a 44dp circular Surface, and it only calls onClose.
      Surface(
        onClick = onClose,
        shape = CircleShape,
        color = markField,
        modifier = Modifier.size(44.dp),
      ) {
        Box(contentAlignment = Alignment.Center) {
          Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = markInk)
        }
      }
    }
    for (i in 0 until array.length()) {
      // optJSONObject returns null for entries that are not objects, so those entries are skipped
      // instead of failing the whole list.
      val ride = array.optJSONObject(i) ?: continue
      val rideId = ride.optString("id")
      // Selection is decided only by string equality of ids, which drives the background colour,
      // the "ваша" chip and the tap guard below.
      val isSelected = rideId == selectedRideId
      Surface(
        onClick = {
          // Tapping the ride that is already shown does nothing.
          if (!isSelected) {
            onPick(rideId)
          }
        },
        shape = RoundedCornerShape(16.dp),
        color = if (isSelected) markAccent.copy(alpha = 0.45f) else markField,
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The chips in this row are the capacity class (always shown), "город" when is_city_trip
          // is true, and "ваша" for the selected ride.
          Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
              ride.optString("capacity_class"),
              fontFamily = markManrope,
              fontWeight = FontWeight.Bold,
              fontSize = 11.sp,
              color = markInk,
              modifier = Modifier.background(markHairline, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
            )
            if (ride.optBoolean("is_city_trip")) {
              Text(
                "город",
                fontFamily = markManrope,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                color = markInk,
                modifier = Modifier.background(Color(0xFFE6F0FF), RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
              )
            }
            if (isSelected) {
              Text(
                "ваша",
                fontFamily = markManrope,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                color = markTextOnAccent,
                modifier = Modifier.background(markInk, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 3.dp),
              )
            }
          }
          Spacer(Modifier.width(8.dp))
          // weight(1f) lets the route column take the width left between the chips and the arrow,
          // and maxLines = 1 keeps each row to a single route line.
          Column(Modifier.weight(1f)) {
            // The origin falls back from origin_name to origin_address to "Откуда". The
            // destination has only one fallback, from destination_name to "Куда".
            Text(
              "${ride.optString("origin_name").ifEmpty { ride.optString("origin_address").ifEmpty { "Откуда" } }} → ${ride.optString("destination_name").ifEmpty { "Куда" }}",
              fontFamily = markManrope,
              fontWeight = FontWeight.Bold,
              fontSize = 13.sp,
              color = markInk,
              maxLines = 1,
            )
            // Because the fallback is 0.0, a missing or non-numeric fare_amount shows "0 ₽", and
            // the dash appears only when the stored value is NaN. For example, 349.6 rounds to
            // "350 ₽".
            val fare = ride.optDouble("fare_amount", 0.0)
            val fareText = if (!fare.isNaN()) "${fare.roundToInt()} ₽" else "—"
            val km = ride.optDouble("estimated_distance_km", 0.0)
            // An estimate of 12.345 becomes "12.3 км · ". String.format uses the device's default
            // locale, so the decimal separator may be a comma.
            val kmText = if (!km.isNaN()) "${"%.1f".format(km)} км · " else ""
            Text(
              "$fareText · $kmText${rideStatusParity(ride.optString("status"))}",
              fontFamily = markManrope,
              fontWeight = FontWeight.Bold,
              fontSize = 11.sp,
              color = markInkSoft,
            )
          }
          Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Выбрать", tint = markInkSoft)
        }
      }
    }
  }
}

/**
 * Draws a full-width transparent clickable row with a 32dp circular icon badge and a title that
 * fills the rest of the width. When outlined is true the badge background is markField, otherwise
 * it is white.
 */
@Composable
internal fun DetailActionRowParity(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, outlined: Boolean = false, onClick: () -> Unit) {
  Surface(
    onClick = onClick,
    color = Color.Transparent,
  ) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.size(32.dp).background(if (outlined) markField else Color.White, CircleShape), Alignment.Center) {
        // The icon gets no contentDescription because the title text next to it already names the
        // action.
        Icon(icon, contentDescription = null, tint = markInk, modifier = Modifier.size(15.dp))
      }
      Spacer(Modifier.width(9.dp))
      Text(title, fontFamily = markManrope, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = markInk, modifier = Modifier.weight(1f))
    }
  }
}
