/*
 * Loads an info page on the IO dispatcher and caches it in InfoPrefetch.articles by slug, then
 * opens the article page. On failure it posts the error message instead.
 */
package ru.callerex.app.ui.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.navigation.AppPage

internal suspend fun prefetchArticle(
    session: SessionViewModel,
    slug: String,
    onNavigate: (AppPage) -> Unit,
    title: String,
    notice: MutableState<String>,
    opening: MutableState<String?>
) {
    runCatching { withContext(Dispatchers.IO) { loadInfoPage(session, slug) } }
        .onSuccess {
            // Stored before onNavigate runs, so the entry is already cached when navigation
            // starts.
            InfoPrefetch.articles.put(slug, it)
            onNavigate(AppPage.Article(slug, title))
        }
        .onFailure { notice.value = it.message ?: "Не удалось загрузить информацию" }
    // Reset whether the load succeeded or failed.
    opening.value = null
}
