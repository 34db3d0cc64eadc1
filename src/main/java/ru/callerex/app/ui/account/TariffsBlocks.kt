/*
 * Builds a JSON object whose "blocks" array holds the focus district's tariffs first, then the
 * other district's.
 */
package ru.callerex.app.ui.account

import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal fun tariffsBlocks(session: SessionViewModel, focus: String, other: String) =
    JSONObject().put("blocks", JSONArray().put(session.api.tariffs(focus)).put(session.api.tariffs(other)))
