/*
 * In demo mode, opens the screen state named by the overlay key by setting the details flag and
 * one dialog or sheet flag, and seeds sample data where that view needs it. Flags are only
 * switched on here, except the details and picker flags, which some keys set to false. An unknown
 * key changes nothing.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun applyDemoOverlay(
    demoMode: String?,
    demoOverlay: String?,
    orderId: String,
    showDetails: MutableState<Boolean>,
    activeOrders: MutableState<JSONArray>,
    showRidePicker: MutableState<Boolean>,
    showPayment: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    showCancel: MutableState<Boolean>,
    showDestination: MutableState<Boolean>,
    showStopSearch: MutableState<Boolean>,
    showStopConfirm: MutableState<Boolean>,
    stopPreview: MutableState<JSONObject?>,
) {
    // Both values must be non-null, so the overlay key is ignored outside demo mode.
    if (demoMode == null || demoOverlay == null) {
        return
    }
    when (demoOverlay) {
        "payment" -> {
            showDetails.value = true
            showPayment.value = true
        }

        "support" -> {
            showDetails.value = true
            showSupport.value = true
        }

        "cancel" -> {
            // Cancel is the only overlay that hides details while opening its dialog.
            showDetails.value = false
            showCancel.value = true
        }

        "destination_search" -> {
            showDetails.value = true
            showDestination.value = true
        }

        "stop_search" -> {
            showDetails.value = true
            showStopSearch.value = true
        }

        "stop_confirm" -> {
            showDetails.value = true
            showStopConfirm.value = true
            // Fares are in kopecks: 179000 is 1790.00 and 145000 is 1450.00.
            stopPreview.value = JSONObject()
                .put("via", JSONObject().put("label", "Улица Мира, 8 · Каслан"))
                .put("fare_kopecks", 179000)
                .put("old_fare_kopecks", 145000)
        }

        "details_two", "ride_picker" -> {
            // Two sample orders, the first reusing the real orderId, so both the two-order details
            // view and the ride picker have a list to choose from.
            activeOrders.value = JSONArray()
                .put(
                    JSONObject()
                        .put("id", orderId)
                        .put("destination", "Центральная улица, 120")
                        .put("status_label", "В пути"),
                )
                .put(
                    JSONObject()
                        .put("id", "passenger-map-demo-second")
                        .put("destination", "Советская улица, 23")
                        .put("status_label", "Водитель едет"),
                )
            // Exactly one of the two is turned on: "details_two" shows details and "ride_picker"
            // shows the picker.
            showDetails.value = demoOverlay == "details_two"
            showRidePicker.value = demoOverlay == "ride_picker"
        }

        "details" -> showDetails.value = true
    }
}
