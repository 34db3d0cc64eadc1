/*
 * The account pages drawn over the root screen, one per AppPage: payment method, trip history,
 * support chat, the info index with its articles and tariffs, settings and the driver's
 * statistics. Each page has a header with a back button that calls onBack, and fetches what it
 * shows from MarkApi when it opens; the info index entries open the article and tariffs pages
 * through onOpenPage once their content is cached in InfoPrefetch.
 */
package ru.callerex.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.navigation.AppPage
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Titles and subtitles are the drawer's. Support is the SupportChat without a trip, whose own
 * header closes it.
 */
@Composable
fun AccountScreen(
    page: AppPage,
    session: SessionViewModel,
    onBack: () -> Unit,
    onOpenPage: (AppPage) -> Unit,
) {
    // Support is handled before anything is laid out because SupportChat draws its own full-screen
    // box and header. The return means the Support branches in both `when` blocks below are never
    // taken; they are there only so each `when` covers every page.
    if (page == AppPage.Support) {
        SupportChat(session, orderId = "", onClose = onBack)
        return
    }
    // Only the exact role string "DRIVER" counts. Any other value gets the passenger wording on
    // the Settings subtitle.
    val driver = session.role == "DRIVER"
    // The header text is worked out on every recomposition. The Payment subtitle reads
    // session.paymentCash, so it switches as soon as PaymentPage calls updatePaymentCash.
    val (title, subtitle) = when (page) {
        AppPage.Payment -> "Способ оплаты" to if (session.paymentCash) "Наличные" else "Перевод водителю"
        AppPage.Trips -> "Поездки" to "История и статусы заказов"
        AppPage.Info -> "Информация" to "Тарифы и правила сервиса"
        AppPage.Settings -> "Настройки" to if (driver) "Профиль, пароль и автомобиль" else "Имя, почта и пароль"
        AppPage.DriverStatistics -> "Статистика" to "Доход, заказы и комиссия"
        AppPage.Tariffs -> "Тарифы" to "Цены по районам и классам"
        is AppPage.Article -> page.title to InfoPrefetch.articles[page.slug]?.optString("subtitle").orEmpty()
        AppPage.Support -> "Поддержка" to ""
    }
    // The background comes before the bar paddings, so white also fills the area behind the status
    // and navigation bars. The header and content are inset below it.
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding().navigationBarsPadding()) {
        AccountHeader(title, subtitle, onBack)
        // weight(1f) gives the scrolling area all the height left under the header. Because the
        // paddings come after verticalScroll, they apply inside the scrolled content. The pages do
        // not wrap their output in a column of their own, so every card they emit lands directly
        // here and gets the 10 dp spacing.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (page) {
                AppPage.Payment -> PaymentPage(session)
                AppPage.Trips -> TripsPage(session)
                AppPage.Info -> InfoPage(session, onOpenPage)
                // SettingsPage gets onBack so it can leave the page by itself once the session is
                // logged out.
                AppPage.Settings -> SettingsPage(session, onBack)
                AppPage.DriverStatistics -> StatisticsPage(session)
                AppPage.Tariffs -> TariffsPage(session)
                is AppPage.Article -> ArticlePage(page.slug)
                AppPage.Support -> Unit
            }
        }
    }
}

/**
 * The header is shared with SupportChat. The back arrow comes first, and the text column takes the
 * rest of the row through weight(1f).
 */
@Composable
internal fun AccountHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = markInk)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = markInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
            if (subtitle.isNotBlank()) Text(subtitle, color = markRoad, fontSize = 12.sp, fontFamily = markManrope)
        }
    }
}

/** A white row card; clickable only when onClick is given. */
@Composable
internal fun AccountCard(title: String, subtitle: String, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    // The card body is built once and passed to both Surface variants below, so a clickable card
    // and a static card look the same.
    val content: @Composable () -> Unit = {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(title, color = markInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
            if (subtitle.isNotBlank()) Text(subtitle, color = markRoad, fontSize = 12.sp, fontFamily = markManrope)
        }
    }
    val color = if (selected) markAccent else Color.White
    val shape = RoundedCornerShape(22.dp)
    // With no onClick the plain Surface is used, which takes no taps. The Surface overload that
    // takes onClick adds the click handling.
    if (onClick == null) {
        Surface(Modifier.fillMaxWidth(), shape = shape, color = color, shadowElevation = 3.dp, content = content)
    } else {
        Surface(onClick, Modifier.fillMaxWidth(), shape = shape, color = color, shadowElevation = 3.dp, content = content)
    }
}

/** The outcome of the last action, as the service or the piece worded it. */
@Composable
internal fun AccountNotice(text: String) {
    // Blank text draws nothing at all, so setting a page's notice to "" is how the message is
    // removed.
    if (text.isNotBlank()) Text(
        text,
        modifier = Modifier.fillMaxWidth().background(markField, RoundedCornerShape(12.dp)).padding(10.dp),
        color = markInk,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A null array gives an empty list, so callers can chain this straight after optJSONArray. Entries
 * that are not objects are dropped: for [obj, 5, obj] the result has two items. Positions in the
 * list may therefore differ from positions in the array.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** Runs one MarkApi read on the IO dispatcher when the page opens; a failure becomes the notice. */
@Composable
private fun rememberLoad(notice: MutableState<String>, read: () -> JSONObject): JSONObject? {
    // The result is remembered across recompositions. Keying LaunchedEffect on Unit runs the read
    // once each time the page enters composition. The function returns null until the read
    // succeeds and stays null if the read fails.
    val result = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { read() } }
            .onSuccess { result.value = it }
            .onFailure { notice.value = it.message ?: "Не удалось загрузить" }
    }
    // Reading the state here makes the calling page recompose when the result arrives.
    return result.value
}

@Composable
private fun PaymentPage(session: SessionViewModel) {
    // This scope is tied to the page, so a save still running is cancelled when the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    val notice = remember { mutableStateOf("") }
    AccountCard("Наличные", "Оплата водителю после поездки", selected = session.paymentCash) {
        scope.launch {
            // payCash drops the service's answer, so the choice is kept locally either way.
            payCash(session)
            session.updatePaymentCash(true)
        }
    }
    AccountCard("Перевод водителю", "По номеру телефона водителя", selected = !session.paymentCash) {
        scope.launch {
            // For a transfer, the local choice changes only after the save succeeds. On failure
            // the cash choice stays selected and the error is shown below.
            runCatching { withContext(Dispatchers.IO) { saveDriverTransferPayment(session) } }
                .onSuccess { session.updatePaymentCash(false) }
                .onFailure { notice.value = it.message ?: "Не удалось сохранить" }
        }
    }
    AccountNotice(notice.value)
}

@Composable
private fun TripsPage(session: SessionViewModel) {
    val notice = remember { mutableStateOf("") }
    // While the load is pending or after it fails, rememberLoad gives null. objects() turns that
    // into an empty list, so the loop simply draws nothing.
    val trips = rememberLoad(notice) { session.api.accountTrips() }?.optJSONArray("trips").objects()
    trips.forEach {
        // Blank parts are dropped before joining, so no separators are left dangling. For example,
        // a date and a status with no fare give "date · status".
        AccountCard(
            it.optString("label"),
            listOf(it.optString("date"), it.optString("status_label"), it.optString("fare"))
                .filter { s -> s.isNotBlank() }.joinToString(" · "),
        )
    }
    // The "no trips" text is suppressed while a failure notice is shown, so an error is not also
    // reported as an empty history.
    if (trips.isEmpty() && notice.value.isBlank()) Text("Поездок пока нет", color = markRoad, fontSize = 14.sp)
    AccountNotice(notice.value)
}

@Composable
private fun StatisticsPage(session: SessionViewModel) {
    val notice = remember { mutableStateOf("") }
    // The cards appear only once the statistics have loaded. A failed load shows just the notice.
    val stats = rememberLoad(notice) { session.api.driverStatistics() }
    if (stats != null) {
        // Missing numbers print as 0 through optInt, and missing amounts print as empty text
        // through optString.
        AccountCard("Сегодня", "Заказов: ${stats.optInt("trips_today")} · Доход: ${stats.optString("earnings_today")}")
        AccountCard(
            "Всего",
            "Заказов: ${stats.optInt("trips_total")} · Доход: ${stats.optString("earnings")} · " +
                "Отменено: ${stats.optInt("cancelled_total")}",
        )
        // The amount and the rate go on one line. For example, commission "150" with
        // commission_percent 10 gives "150 · 10 %".
        AccountCard("Комиссия сервиса", "${stats.optString("commission")} · ${stats.optInt("commission_percent")} %")
        // isNull is true both for a missing "rating" key and for a JSON null. Either way the card
        // shows the no-ratings text instead of a number.
        AccountCard(
            "Рейтинг",
            if (stats.isNull("rating")) "Пока нет оценок" else "${stats.optDouble("rating")} · оценок: ${stats.optInt("ratings_count")}",
        )
        // The distance is printed as a Double. For example, 12.5 becomes "12.5 км".
        AccountCard("Пробег с пассажирами", "${stats.optDouble("distance_km")} км")
    }
    AccountNotice(notice.value)
}

@Composable
private fun InfoPage(session: SessionViewModel, onOpenPage: (AppPage) -> Unit) {
    val scope = rememberCoroutineScope()
    val notice = remember { mutableStateOf("") }
    // The slug being fetched; the prefetch functions clear it when they are done.
    val opening = remember { mutableStateOf<String?>(null) }
    // The state is seeded from the InfoPrefetch cache, so on a later visit the index shows at once
    // and the effect below skips the request.
    val index = remember { mutableStateOf(InfoPrefetch.index) }
    // The index is stored both in the shared cache and in local state. The local state is what
    // this page reads, so setting it is what redraws the list.
    LaunchedEffect(Unit) {
        if (index.value == null) {
            runCatching { withContext(Dispatchers.IO) { session.api.infoIndex() } }
                .onSuccess { InfoPrefetch.index = it; index.value = it }
                .onFailure { notice.value = it.message ?: "Не удалось загрузить информацию" }
        }
    }
    // If there is no index yet, or it has no "items" array, no entries are listed.
    index.value?.optJSONArray("items").objects().forEach { item ->
        val slug = item.optString("slug")
        val title = item.optString("title")
        // Only the entry whose slug matches opening shows the loading text in place of its
        // subtitle.
        AccountCard(title, if (opening.value == slug) "Загрузка…" else item.optString("subtitle")) {
            // Only one entry can be opened at a time. Taps are ignored until the prefetch function
            // clears opening. Any earlier error is cleared before the new fetch starts.
            if (opening.value == null) {
                opening.value = slug
                notice.value = ""
                scope.launch {
                    // The slug "tariffs" takes the tariffs prefetch. Every other slug is treated
                    // as an article and is passed its title for the page header.
                    if (slug == "tariffs") prefetchTariffs(session, onOpenPage, notice, opening)
                    else prefetchArticle(session, slug, onOpenPage, title, notice, opening)
                }
            }
        }
    }
    AccountNotice(notice.value)
}

@Composable
private fun ArticlePage(slug: String) {
    // The article is read only from the cache filled by prefetchArticle; this page makes no
    // request. An uncached slug shows the fallback text. A cached article without "body" shows
    // empty text, because optString returns "".
    val article = InfoPrefetch.articles[slug]
    Text(
        article?.optString("body") ?: "Не удалось загрузить информацию",
        color = markInk,
        fontSize = 15.sp,
        fontFamily = markManrope,
    )
}

/**
 * The tariffs are read from the cache under session.districtCode. If there is no entry for that
 * code, the page stays empty.
 */
@Composable
private fun TariffsPage(session: SessionViewModel) {
    // prefetchTariffs keeps both districts under the session's own district, that one first.
    InfoPrefetch.tariffs[session.districtCode]?.optJSONArray("blocks").objects().forEach { block ->
        Text(
            block.optString("title"),
            modifier = Modifier.padding(top = 8.dp),
            color = markInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope,
        )
        // Each class in a block becomes one card. Its description goes on the first line, and the
        // boarding fare, per-km price and minimum go on a second line after the newline.
        block.optJSONArray("classes").objects().forEach {
            AccountCard(
                it.optString("title"),
                "${it.optString("description")}\nПосадка ${it.optString("base_fare")} · ${it.optString("per_km")} · " +
                    "минимум ${it.optString("minimum")}",
            )
        }
    }
}
