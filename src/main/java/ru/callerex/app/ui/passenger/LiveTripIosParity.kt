/*
 * Turns a phase name into a fixed demo snapshot for the passenger live-trip screen. Per-phase
 * values are picked from parallel when tables and written as JSON text fragments. The fragments
 * are spliced into one JSON string, which is parsed into a JSONObject. No state is shared between
 * calls.
 */
package ru.callerex.app.ui.passenger

import org.json.JSONObject

// Builds the demo passenger snapshot JSON for the live trip screen from a raw phase name.
private fun passengerDemoSnapshot(rawPhase: String?): JSONObject {
    val allowed = setOf("search", "pickup", "arrived", "trip", "trip_stop", "done", "cancelled")
    // Null or unlisted names fall back to "pickup", so phase is always one of the seven allowed
    // values. For example, "boarding" becomes "pickup".
    val phase = rawPhase.takeIf { it in allowed } ?: "pickup"
    val hasStop = phase == "trip_stop"
    // Since phase is always allowed, the else branches here and in title, text and minutes are
    // never reached; they repeat the pickup values.
    val status = when (phase) {
        "search" -> "SEARCHING"
        "pickup" -> "DRIVER_ARRIVING"
        "arrived" -> "DRIVER_ARRIVED"
        "trip" -> "IN_PROGRESS"
        "trip_stop" -> "IN_PROGRESS"
        "done" -> "COMPLETED"
        "cancelled" -> "CANCELLED"
        else -> "DRIVER_ARRIVING"
    }
    val title = when (phase) {
        "search" -> "Ищем машину"
        "pickup" -> "Через 4 мин приедет"
        "arrived" -> "Водитель на месте"
        "trip" -> "В пути ещё 24 мин"
        "trip_stop" -> "В пути ещё 24 мин"
        "done" -> "Поездка завершена"
        "cancelled" -> "Заказ отменён"
        else -> "Через 4 мин приедет"
    }
    val text = when (phase) {
        "search" -> "Подбираем ближайшего водителя…"
        "pickup" -> "Водитель едет к вам по дороге."
        "arrived" -> "Можно садиться."
        "trip" -> "До конца маршрута по дороге."
        "trip_stop" -> "До конца маршрута по дороге."
        "done" -> "Спасибо, что выбрали MARK."
        "cancelled" -> "Можно оформить новую поездку."
        else -> "Водитель едет к вам по дороге."
    }
    val minutes = when (phase) {
        "search" -> 0
        "pickup" -> 4
        "arrived" -> 0
        "trip" -> 24
        "trip_stop" -> 24
        "done" -> 0
        "cancelled" -> 0
        else -> 4
    }
    val carHeadingPickup = "{\"latitude\":63.437232,\"longitude\":48.738065,\"heading\":224.0,\"speed_mps\":8.2}"

    // Missing objects are the literal text null because they are spliced unquoted into the JSON,
    // where they parse as JSON null.
    val driver = if (phase == "search") "null" else {
        "{\"name\":\"Иван Петров\",\"phone\":\"+70000000000\",\"car\":\"Белый седан\",\"plate\":\"А 123 МР\"}"
    }
    val car = when (phase) {
        "search" -> "null"
        "done" -> "null"
        "cancelled" -> "null"
        "arrived" -> "{\"latitude\":63.432029,\"longitude\":48.709655,\"heading\":224.0,\"speed_mps\":0.0}"
        "trip" -> "{\"latitude\":63.450858,\"longitude\":48.745160,\"heading\":41.24,\"speed_mps\":14.2}"
        "trip_stop" -> "{\"latitude\":63.450858,\"longitude\":48.745160,\"heading\":41.24,\"speed_mps\":14.2}"
        else -> carHeadingPickup
    }
    // The pickup line runs from the pickup car position to the pickup point. The else branch
    // serves both trip phases; its line runs from the trip car position to the destination
    // coordinates.
    val approach = when (phase) {
        "search" -> "null"
        "done" -> "null"
        "cancelled" -> "null"
        "arrived" -> "{\"meters\":0,\"line\":[[63.432029,48.709655],[63.432030,48.709656]]}"
        "pickup" -> "{\"meters\":2400,\"line\":[[63.437232,48.738065],[63.429607,48.733517],[63.432029,48.709655]]}"
        else -> "{\"meters\":18400,\"line\":[[63.450858,48.745160],[63.474159,48.790918],[63.466210,48.843391],[63.456009,48.894491]]}"
    }
    // Each fragment starts with a comma because it is appended right after destination_longitude
    // inside the order object. via_reached is false in both cases.
    val stopFragment = if (hasStop) {
        ""","via":{"label":"Улица Мира, 8 · Кослан","latitude":63.474159,"longitude":48.790918},"via_reached":false"""
    } else {
        ""","via":null,"via_reached":false"""
    }
    // A trip with an intermediate stop is still reported as the plain "trip" phase.
    val reportedPhase = if (hasStop) "trip" else phase

    // fare_kopecks 145000 equals 1450 rubles, matching the top-level fare of "1 450 ₽".
    val orderJson = """
      {"id":"passenger-map-demo","status":"$status","fare_kopecks":145000,
         "pickup":"Советская улица, 23 · Усогорск","destination":"Центральная улица, 120 · Кослан","payment_method":"CASH",
         "pickup_latitude":63.432029,"pickup_longitude":48.709655,
         "destination_latitude":63.456009,"destination_longitude":48.894491$stopFragment}
    """.trimIndent()

    // The route passes through the pickup point, the trip car position, the stop and the
    // destination. Its newlines are ordinary JSON whitespace.
    val fullRoute = "[[63.432029,48.709655],[63.430011,48.714694],[63.429607,48.733517],\n" +
        "         [63.443491,48.740685],[63.450858,48.745160],[63.474159,48.790918],\n" +
        "         [63.466210,48.843391],[63.456009,48.894491]]"

    // Title and text sit unescaped inside quotes, so they must contain no quotes or backslashes,
    // or the constructor throws JSONException.
    return JSONObject(
        """
      {"id":"passenger-map-demo","status":"$status","phase":"$reportedPhase",
       "title":"$title","text":"$text","minutes":$minutes,"fare":"1 450 ₽",
       "pickup":"Советская улица, 23 · Усогорск","destination":"Центральная улица, 120 · Кослан","payment":"Наличные",
       "driver":$driver,"car":$car,"approach":$approach,
       "order":$orderJson,
       "route":$fullRoute}
    """.trimIndent(),
    )
}
