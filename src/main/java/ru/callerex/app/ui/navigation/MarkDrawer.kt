/*
 * Draws a left-side navigation drawer as a full-screen overlay: a tappable dimmed scrim and a
 * white sheet that slides in from the left, both driven by the same visible flag. The sheet has a
 * photo header sized from the status-bar inset. Below it is a scrolling column with a profile or
 * guest card, a role-dependent list of rows and, when signed in, a logout button. Which rows
 * appear depends on session.loggedIn, session.roles and the displayedRole string. Every action
 * goes out through callbacks, so the caller owns navigation, role switching and closing.
 */
package ru.callerex.app.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.R
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.theme.MarkMotion
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad
import ru.callerex.app.ui.theme.markSecondary

/**
 * Stays composed while hidden so the exit animations can play, which means the caller toggles
 * visible instead of removing this composable. Most navigation rows call onNavigate first and then
 * onClose, so the target page is requested before the drawer starts to close.
 */
@Composable
fun MarkDrawer(
    visible: Boolean,
    session: SessionViewModel,
    displayedRole: String,
    onClose: () -> Unit,
    onLogin: () -> Unit,
    onNavigate: (AppPage) -> Unit,
    onSwitchRole: (String) -> Unit
) {
    // The back handler is registered only while visible, so a system back press closes the drawer.
    // When the drawer is hidden, back falls through to whatever handler sits below.
    if (visible) {
        BackHandler(onBack = onClose)
    }
    // The scrim and the sheet share this full-size box, so the sheet declared second is drawn on
    // top of the scrim.
    Box(
        Modifier
            .fillMaxSize()
    ) {
        // The scrim fades instead of sliding, so it darkens the screen in place while the sheet
        // moves.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(MarkMotion.fadeIn()),
            exit = fadeOut(MarkMotion.fadeOut())
        ) {
            // Tapping the 42% black scrim calls onClose.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.42f))
                    .clickable(onClick = onClose)
            )
        }
        // The offset lambda returns -it, the full sheet width negated, so the sheet starts and
        // ends fully off-screen to the left. For a 400px-wide sheet it slides from x = -400 to 0.
        AnimatedVisibility(
            visible = visible,
            enter = slideInHorizontally(MarkMotion.sheetIn()) { -it },
            exit = slideOutHorizontally(MarkMotion.sheetOut()) { -it }
        ) {
            // navigationBarsPadding keeps the bottom of the content above the system navigation
            // bar, while the header handles the top inset itself through statusTop. The sheet
            // leaves the scrim's right edge uncovered, so a tap there closes the drawer.
            Column(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.86f)
                    .background(Color.White)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Status bar inset, but never less than 47dp; the header grows with it
                val statusTop =
                    with(LocalDensity.current) { WindowInsets.statusBars.getTop(this).toDp() }
                        .coerceAtLeast(47.dp)
                // Height is 225dp plus statusTop: 225 + 47 = 272dp when the real inset is under
                // 47dp, or 225 + 52 = 277dp with a 52dp inset. The area below the status bar
                // therefore stays at least 225dp tall.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(225.dp + statusTop)
                ) {
                    // Crop scaling fills the header box at any height, trimming the image edges
                    // instead of letterboxing.
                    Image(
                        painter = painterResource(R.drawable.mark_arrival_city),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // The vertical gradient goes from 4% to 22% ink, darkening the lower part of
                    // the photo where the tagline pill sits.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        markInk.copy(alpha = 0.04f),
                                        markInk.copy(alpha = 0.22f)
                                    )
                                )
                            )
                    )
                    // The weighted spacer inside this column splits the header into a top control
                    // row and a tagline resting on the bottom edge.
                    Column(Modifier.fillMaxSize()) {
                        // Top padding adds 12dp to statusTop so the controls clear the status bar
                        // whatever its height.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = statusTop + 12.dp)
                                .padding(horizontal = 20.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = Color.White.copy(alpha = 0.94f),
                                shadowElevation = 8.dp
                            ) {}
                            // The weighted spacer pushes the round button to the right edge.
                            Spacer(Modifier.weight(1f))
                            // This 44dp circle calls onClose, a third way to dismiss besides back
                            // and the scrim.
                            Surface(
                                onClick = onClose,
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                color = Color.White.copy(alpha = 0.94f),
                                shadowElevation = 7.dp
                            ) {
                                Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = markInk, modifier = Modifier.padding(11.dp))
                            }
                        }
                        // The spacer takes all remaining header height, so the tagline sits on the
                        // header's bottom edge.
                        Spacer(Modifier.weight(1f))
                        // Modifier order matters here. The outer padding places the pill, then the
                        // background is drawn, then the inner padding sits inside it, so the ink
                        // capsule wraps the text with 13dp by 9dp of space. Moving the inner
                        // padding before the background would put that space outside the capsule.
                        Text(
                            "ДВИЖЕНИЕ В ТВОЁМ РИТМЕ",
                            modifier = Modifier
                                .padding(start = 20.dp, bottom = 18.dp)
                                .background(markInk.copy(alpha = 0.90f), CircleShape)
                                .padding(horizontal = 13.dp, vertical = 9.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = markManrope,
                            letterSpacing = 1.1.sp
                        )
                    }
                }
                // The negative 34dp offset pulls the list up over the header's bottom. Offset
                // moves drawing only, so layout is still measured as if unshifted. weight(1f)
                // gives this column the height the header leaves, which supplies the bounded
                // height that verticalScroll needs.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .offset(y = (-34).dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 22.dp, bottom = 70.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Signed-in users see their profile; guests see a card whose tap calls
                    // onLogin.
                    if (session.loggedIn) {
                        ProfileCard(session)
                    } else {
                        GuestCard(onLogin)
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A switch row appears only when the session holds the other role. A
                        // passenger view offers DRIVER if roles contains it, and a driver view
                        // offers PASSENGER. A single-role user, or a displayedRole matching
                        // neither string, gets no switch row. The row does not call onClose.
                        if (session.loggedIn && session.roles.contains("DRIVER") && displayedRole == "PASSENGER") {
                            DrawerRow(
                                "car",
                                "Войти как водитель",
                                "Смена, карта и заказы"
                            ) { onSwitchRole("DRIVER") }
                        } else if (session.loggedIn && session.roles.contains("PASSENGER") && displayedRole == "DRIVER") {
                            DrawerRow(
                                "car",
                                "Вернуться к заказу такси",
                                "Пассажирский режим"
                            ) { onSwitchRole("PASSENGER") }
                        }
                        // Branch order matters. A signed-in user whose displayedRole is neither
                        // PASSENGER nor DRIVER falls through to the final else and sees only the
                        // information row.
                        if (session.loggedIn && displayedRole == "PASSENGER") {
                            // The subtitle reads session.paymentCash during composition, so it
                            // shows whichever choice is current when the drawer recomposes.
                            DrawerRow(
                                "₽",
                                "Способ оплаты",
                                if (session.paymentCash) "Наличные" else "Перевод водителю"
                            ) { onNavigate(AppPage.Payment); onClose() }
                            DrawerRow("⇄", "Поездки", "История и статусы заказов") {
                                onNavigate(AppPage.Trips); onClose()
                            }
                            DrawerRow("◎", "Поддержка", "Поможем с поездкой") {
                                onNavigate(AppPage.Support); onClose()
                            }
                            DrawerRow(
                                "ⓘ",
                                "Информация",
                                "Тарифы и правила сервиса"
                            ) { onNavigate(AppPage.Info); onClose() }
                            DrawerRow("⚙", "Настройки", "Имя, почта и пароль") {
                                onNavigate(AppPage.Settings); onClose()
                            }
                        } else if (session.loggedIn && displayedRole == "DRIVER") {
                            // The shift row only calls onClose, returning to the screen underneath
                            // without calling onNavigate.
                            DrawerRow("car", "Смена", "Карта и заказы") { onClose() }
                            DrawerRow(
                                "▥",
                                "Статистика",
                                "Доход, заказы и комиссия"
                            ) { onNavigate(AppPage.DriverStatistics); onClose() }
                            DrawerRow("◎", "Поддержка", "Поможем с заказом") {
                                onNavigate(AppPage.Support); onClose()
                            }
                            DrawerRow("ⓘ", "Информация", "Тарифы и правила") {
                                onNavigate(AppPage.Info); onClose()
                            }
                            DrawerRow(
                                "⚙",
                                "Настройки",
                                "Профиль, пароль и автомобиль"
                            ) { onNavigate(AppPage.Settings); onClose() }
                        } else if (!session.loggedIn) {
                            // Guests get an information row and a driver login row. The login row
                            // calls onLogin without onClose, so closing is left to the caller.
                            DrawerRow(
                                "ⓘ",
                                "Информация",
                                "Тарифы и правила сервиса"
                            ) { onNavigate(AppPage.Info); onClose() }
                            DrawerRow(
                                "car",
                                "Войти как водитель",
                                "Только для зарегистрированных водителей"
                            ) { onLogin() }
                        } else {
                            DrawerRow(
                                "ⓘ",
                                "Информация",
                                "Тарифы и правила"
                            ) { onNavigate(AppPage.Info); onClose() }
                        }
                    }
                    // The button runs onLogin and then session.logout() within the same click, in
                    // that order.
                    if (session.loggedIn) {
                        Surface(
                            onClick = {
                                onLogin()
                                session.logout()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp)
                                .height(54.dp),
                            shape = CircleShape,
                            color = markAccent,
                            shadowElevation = 6.dp
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("Выйти", color = markInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileCard(session: SessionViewModel) {
    // The card reads displayName and phone straight from the session on each composition.
    val name = session.displayName
    // A blank name falls back to the phone, and a blank phone to a fixed non-blank string, so
    // displayName is never blank. Name "anna" yields "anna", while a blank name with phone "+7…"
    // yields that phone.
    val displayName = name.ifBlank { session.phone.ifBlank { "MARK" } }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 3.dp
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .background(markAccent, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) returns at most one character and never throws, so the avatar shows "A"
                // for "anna" and "+" for a phone-based name.
                Text(
                    text = displayName.take(1).uppercase(),
                    color = markInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
            }
            // weight(1f) limits the text column to the width beside the avatar, so a long name is
            // cut by the one-line ellipsis instead of overflowing the card.
            Column(Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    color = markInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The phone is shown as-is, even when it is also serving as displayName or is
                // blank.
                Text(
                    text = session.phone,
                    color = markRoad,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = markManrope
                )
            }
        }
    }
}

/**
 * The whole 70dp card is a single click target that calls onLogin.
 */
@Composable
private fun GuestCard(onLogin: () -> Unit) {
    Surface(
        onClick = onLogin,
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp),
        shape = RoundedCornerShape(22.dp),
        color = markAccent
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text("Войти", color = markInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
        }
    }
}

/**
 * The icon string doubles as a token: the exact value "car" selects the drawn glyph, and any other
 * value is rendered as a text symbol. The fixed 62dp height gives long subtitles no extra room.
 */
@Composable
private fun DrawerRow(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 3.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .background(markField, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Only the exact string "car" matches; symbols such as "₽" or "⚙" fall to the Text
                // branch.
                if (icon == "car") CarFrontGlyph() else Text(
                    icon,
                    color = markInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // weight(1f) lets title and subtitle take the free width and pushes the chevron to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = markInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
                Text(
                    text = subtitle,
                    color = markRoad,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = markManrope
                )
            }
            Text("›", color = markSecondary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Every coordinate is a fraction of the canvas size, so the shape scales with the 22dp box. Stroke
 * width stays fixed at 1.8dp converted to pixels.
 */
@Composable
private fun CarFrontGlyph() {
    Canvas(Modifier.size(22.dp)) {
        val stroke = 1.8.dp.toPx()
        // The body spans 12% to 88% of the width and 40% to 80% of the height. In the 22dp box
        // that is about 16.7dp by 8.8dp, with a corner radius of 10% of the width (2.2dp).
        drawRoundRect(
            color = markInk,
            topLeft = Offset(size.width * .12f, size.height * .40f),
            size = Size(size.width * .76f, size.height * .40f),
            cornerRadius = CornerRadius(size.width * .10f),
            style = Stroke(stroke)
        )
        // The path rises from the body's top edge at 40% to 20% height. A quadratic curve with its
        // control at 14% bows the roof upward between x 34% and 66%. The path stays open at the
        // bottom, where the body's top edge closes it.
        val windshield = Path().apply {
            moveTo(size.width * .25f, size.height * .40f)
            lineTo(size.width * .34f, size.height * .20f)
            quadraticTo(
                size.width * .50f,
                size.height * .14f,
                size.width * .66f,
                size.height * .20f
            )
            lineTo(size.width * .75f, size.height * .40f)
        }
        drawPath(windshield, markInk, style = Stroke(stroke, cap = StrokeCap.Round))
        // The wheels are filled circles of radius 1.05 × stroke, about 1.89dp. They are centered
        // at 81% height, just below the body's bottom edge at 80%.
        drawCircle(
            markInk,
            radius = stroke * 1.05f,
            center = Offset(size.width * .29f, size.height * .81f)
        )
        drawCircle(
            markInk,
            radius = stroke * 1.05f,
            center = Offset(size.width * .71f, size.height * .81f)
        )
        // The two short strokes at 55% height mirror each other about the center, one from 21% to
        // 29% and the other from 71% to 79% of the width.
        drawLine(
            markInk,
            Offset(size.width * .21f, size.height * .55f),
            Offset(size.width * .29f, size.height * .55f),
            stroke
        )
        drawLine(
            markInk,
            Offset(size.width * .71f, size.height * .55f),
            Offset(size.width * .79f, size.height * .55f),
            stroke
        )
    }
}
