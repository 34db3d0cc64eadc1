/*
 * Fetches tariffs for the session's district plus one paired district on the IO dispatcher and
 * caches them under the session's code. It then opens the tariffs page, or posts an error notice.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.navigation.AppPage

internal suspend fun prefetchTariffs(
    session: SessionViewModel,
    onNavigate: (AppPage) -> Unit,
    notice: MutableState<String>,
    opening: MutableState<String?>
) {
    runCatching {
        val focus = session.districtCode
        // Moscow is paired with udorsky, and every other district is paired with moscow.
        val other = if (focus == "moscow") "udorsky" else "moscow"
        withContext(Dispatchers.IO) { tariffsBlocks(session, focus, other) }
            .also { InfoPrefetch.tariffs.put(focus, it) }
    }.onSuccess {
        onNavigate(AppPage.Tariffs)
    }.onFailure {
        notice.value = it.message ?: "Не удалось загрузить тарифы"
    }
    // Cleared after both success and failure, once the notice or navigation is done.
    opening.value = null
}
