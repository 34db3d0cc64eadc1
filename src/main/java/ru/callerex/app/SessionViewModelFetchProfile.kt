/*
 * Returns the JSON from api.me directly, with no dispatcher switch or error handling.
 */
package ru.callerex.app

import org.json.JSONObject

private suspend fun SessionViewModel.fetchProfile(): JSONObject = api.me()
