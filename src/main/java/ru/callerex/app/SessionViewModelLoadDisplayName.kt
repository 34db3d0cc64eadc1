/*
 * Loads the profile on the IO dispatcher and sets displayName to its trimmed name; any failure
 * leaves displayName unchanged.
 */
package ru.callerex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SessionViewModel.loadDisplayName() {
    runCatching {
        val json = withContext(Dispatchers.IO) { api.me() }
        displayName = json.optString("display_name").trim()
    }
}
