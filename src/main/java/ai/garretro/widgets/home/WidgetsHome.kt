/*
 * Draws the widget host's screen as a scrolling column. It shows a signed-out or signed-in panel
 * depending on whether a handle is present, then lists the widget catalogue split into shipped and
 * unshipped entries. Shipped clock widgets get live previews that tick once a second: a
 * LaunchedEffect loop writes the current time into remembered state. The analog preview passes
 * that time to ClockDial, which gets hand angles from ClockHandAngles and paints the ring, ticks
 * and hands on a Canvas. Apart from those ticks and the scroll position, every value arrives as a
 * parameter, and every user action leaves through a callback.
 */
package ai.garretro.widgets.home

import ai.garretro.ui.components.ButtonKind
import ai.garretro.ui.components.Glyph
import ai.garretro.ui.components.ListRow
import ai.garretro.ui.components.SectionHeader
import ai.garretro.ui.components.TopBar
import ai.garretro.ui.components.TronButton
import ai.garretro.ui.components.TronPanel
import ai.garretro.ui.theme.Tron
import ai.garretro.ui.tokens.Tokens
import ai.garretro.widgets.clock.ClockHandAngles
import ai.garretro.widgets.refresh.WidgetRefreshState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sin

/**
 * The widget host's own screen: sign in, sign out and refresh the widgets, plus the catalogue of
 * widgets this app provides and those not built yet.
 */
@Composable
fun WidgetsHome(
    handle: String?,
    lastRefresh: WidgetRefreshState.State?,
    refreshStatus: String?,
    refreshing: Boolean,
    message: String?,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onRefresh: () -> Unit,
) {
    // safeDrawingPadding keeps the whole screen clear of system bars and cutouts, and the TopBar
    // sits outside the scrolling column, so it stays fixed while the content scrolls.
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        TopBar(title = "Widgets")
        // weight(1f) gives the scrolling column the height left below the top bar, which bounds it
        // so verticalScroll has a viewport to scroll within.
        Column(
            modifier =
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S2),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
        ) {
            // A null handle is the only test for being signed out. In that branch lastRefresh,
            // refreshStatus and refreshing are ignored and only message is passed on.
            if (handle == null) {
                SignedOut(message = message, onSignIn = onSignIn)
            } else {
                SignedIn(
                    handle = handle,
                    lastRefresh = lastRefresh,
                    refreshStatus = refreshStatus,
                    refreshing = refreshing,
                    message = message,
                    onSignOut = onSignOut,
                    onRefresh = onRefresh,
                )
            }
            SectionHeader(title = "Widgets this app provides")
            // This filter and the one for pending entries are exact complements, so every
            // catalogue entry lands in exactly one of the two panels, keeping the order of
            // WidgetCatalogue.entries.
            val shipped = WidgetCatalogue.entries.filter { it.state == WidgetCatalogue.State.SHIPPED }
            TronPanel(modifier = Modifier.fillMaxWidth(), padded = false) {
                Column {
                    shipped.forEach {
                        WidgetRow(it)
                    }
                }
            }
            SectionHeader(title = "Not built yet")
            val pending = WidgetCatalogue.entries.filter { it.state != WidgetCatalogue.State.SHIPPED }
            TronPanel(modifier = Modifier.fillMaxWidth(), padded = false) {
                Column {
                    pending.forEach {
                        WidgetRow(it)
                    }
                }
            }
        }
    }
}

@Composable
private fun SignedOut(
    message: String?,
    onSignIn: () -> Unit,
) {
    val colors = Tron.colors
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S4)) {
        Text(
            text = "Not signed in",
            color = colors.text,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text =
                "Sign in once here. The app holds the connection and the cache; the widgets on your " +
                    "home screen only draw what it caches, so they never ask you to sign in themselves.",
            color = colors.textMuted,
        )
        // The message is shown in the danger colour in both branches, so the same parameter
        // carries the error text whether or not the user is signed in.
        if (message != null) {
            Text(text = message, color = colors.danger)
        }
        TronButton(label = "Sign In", kind = ButtonKind.Primary, onClick = onSignIn, accessibilityIdentifier = "sign-in")
    }
}

@Composable
private fun SignedIn(
    handle: String,
    lastRefresh: WidgetRefreshState.State?,
    refreshStatus: String?,
    refreshing: Boolean,
    message: String?,
    onSignOut: () -> Unit,
    onRefresh: () -> Unit,
) {
    val colors = Tron.colors
    TronPanel(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.S2)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Glyph(name = "user-plus", contentDescription = null, color = Tron.accent, size = 18.dp)
                Text(
                    text = "Signed in as $handle",
                    color = colors.text,
                    modifier = Modifier.padding(start = Tokens.Space.S2).weight(1f),
                )
                TronButton(
                    label = "Sign Out",
                    onClick = onSignOut,
                    accessibilityIdentifier = "sign-out",
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabling the button while refreshing is true stops a second refresh from being
                // started before the first one reports back.
                TronButton(
                    label = "Refresh Widgets",
                    kind = ButtonKind.Primary,
                    onClick = onRefresh,
                    enabled = !refreshing,
                    accessibilityIdentifier = "refresh",
                )
            }
            // The muted status line is built from both the last refresh state and the status text.
            // Either may be null, and both are handed to refreshLine as they are.
            Text(
                text = refreshLine(lastRefresh, refreshStatus),
                color = colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (message != null) {
                Text(text = message, color = colors.danger, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun WidgetRow(entry: WidgetCatalogue.Entry) {
    val colors = Tron.colors
    ListRow(title = entry.name, subtitle = entry.line) {
        // The preview kind decides the row's trailing content, not the ship state. An ANALOG or
        // DIGITAL entry gets a ticking clock wherever it is listed; any other entry shows its
        // state label, or nothing when that label is null.
        when (entry.preview) {
            WidgetCatalogue.Preview.ANALOG -> LiveClockDial()
            WidgetCatalogue.Preview.DIGITAL -> LiveClockText()
            else -> {
                val label = entry.state.label
                if (label != null) {
                    Text(text = label, color = colors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun LiveClockText() {
    // remember keeps the timestamp across recompositions. The LaunchedEffect keyed on Unit starts
    // once when the row enters composition and is cancelled when the row leaves, which is what
    // ends the endless loop.
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis.value = System.currentTimeMillis()
            // Sampling once a second means the shown minute can lag the real one by up to about a
            // second. The text changes only once a minute, even though the state is written every
            // second.
            delay(1000)
        }
    }
    // The time is converted in the device's default zone on each recomposition. For example, a
    // moment that is 15:07:45 locally is shown as "15:07", with the seconds dropped.
    val time =
        Instant.ofEpochMilli(nowMillis.value).atZone(ZoneId.systemDefault()).toLocalTime()
    Text(
        text =
            String.format(
                "%02d:%02d",
                time.hour,
                time.minute,
            ),
        color = Tron.colors.text,
        fontSize = 18.sp,
        fontFamily = FontFamily.Monospace,
    )
}

@Composable
private fun LiveClockDial(size: Dp = 44.dp) {
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis.value = System.currentTimeMillis()
            delay(1000)
        }
    }
    // This uses the same one-second loop as the digital preview. Each new timestamp recomposes
    // ClockDial, which then recomputes the hand angles.
    ClockDial(epochMillis = nowMillis.value, modifier = Modifier.size(size))
}

/**
 * A Tron analog dial whose hands are drawn from the angles [ClockHandAngles] gives for [epochMillis].
 */
@Composable
fun ClockDial(
    epochMillis: Long,
    modifier: Modifier = Modifier,
) {
    // Keying remember on epochMillis recomputes the angles only when the timestamp changes, not on
    // recompositions caused by anything else.
    val angles = remember(epochMillis) { ClockHandAngles.ofEpochMillis(epochMillis) }
    val ring = Tron.colors.border
    val bright = Tron.colors.text
    val accent = Tron.accent
    Canvas(modifier = modifier) {
        // Taking half the smaller side keeps the whole dial inside a canvas that is not square.
        val radius = size.minDimension / 2f
        drawCircle(
            color = ring,
            radius = radius,
            center = center,
            style = Stroke(width = 1.dp.toPx()),
        )
        // Tick marks: cardinal points heavier.
        for (i in 0 until 12) {
            // On screen, y grows downward. So i = 0 gives -90°, where cos is 0 and sin is -1, a
            // point straight up at 12; i = 3 gives 0°, pointing right at 3 o'clock.
            val rad = Math.toRadians(i * 30.0 - 90.0) // 0 at 12 o'clock
            val outer = radius * 0.92f
            // i = 0, 3, 6 and 9 are the cardinal ticks. They run from 0.76 to 0.92 of the radius
            // instead of from 0.84, and they are drawn twice as thick.
            val inner = radius * if (i % 3 == 0) 0.76f else 0.84f
            drawLine(
                color = ring,
                start = Offset(center.x + cos(rad).toFloat() * inner, center.y + sin(rad).toFloat() * inner),
                end = Offset(center.x + cos(rad).toFloat() * outer, center.y + sin(rad).toFloat() * outer),
                strokeWidth = (if (i % 3 == 0) 1.6f else 0.8f).dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // Unlike the tick loop, this takes deg clockwise from 12 o'clock, using sin for x and
        // minus cos for y. For example, deg = 90 ends at (center.x + length, center.y), which
        // points to 3 o'clock.
        fun hand(
            deg: Float,
            scale: Float,
            width: Dp,
            color: Color,
        ) {
            val rad = Math.toRadians(deg.toDouble())
            drawLine(
                color = color,
                start = center,
                end =
                    Offset(
                        center.x + sin(rad).toFloat() * radius * scale,
                        center.y - cos(rad).toFloat() * radius * scale,
                    ),
                strokeWidth = width.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // The hands grow longer and thinner from hour to second, and the second hand uses the
        // accent colour. Later draws paint over earlier ones, so the second hand ends up on top.
        hand(angles.hour, 0.48f, 2.4.dp, bright)
        hand(angles.minute, 0.72f, 1.6.dp, bright)
        hand(angles.second, 0.80f, 0.8.dp, accent)
        // The hub dot is drawn last so that it covers the shared base of all three hands.
        drawCircle(color = accent, radius = 1.6.dp.toPx(), center = center)
    }
}
