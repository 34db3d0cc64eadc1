/*
 * Requests a quote between two points, passing coordinates that may be null along with the current
 * text of both label states.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/**
 * Labels are read once at call time, so later edits to either state do not change this request.
 */
internal suspend fun fetchSimpleQuote(
    session: SessionViewModel,
    originLat: Double,
    originLon: Double,
    destLat: Double,
    destLon: Double,
    originLabel: MutableState<String>,
    destLabel: MutableState<String>,
): JSONObject = session.api.quotePoints(
    originLat,
    originLon,
    destLat,
    destLon,
    originLabel.value,
    destLabel.value,
)
