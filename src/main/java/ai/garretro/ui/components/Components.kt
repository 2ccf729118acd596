/*
 * Small Compose pieces that take every colour from Tron and every gap from Tokens.Space, so a
 * restyle happens in those two objects. Buttons take an optional test tag, which the test Host
 * uses to find a button and click it through semantics.
 */
package ai.garretro.ui.components

import ai.garretro.ui.theme.Tron
import ai.garretro.ui.tokens.Tokens
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/**
 * Primary is a filled accent button and Secondary an outlined one. TronButton defaults to
 * Secondary.
 */
enum class ButtonKind { Primary, Secondary }

/**
 * 8 dp corners, shared by the outline of every panel.
 */
private val PanelShape = RoundedCornerShape(Tokens.Space.S2)

@Composable
fun TopBar(title: String) {
    // Full width, padded 16 dp left and right and 12 dp above and below.
    Text(
        text = title,
        color = Tron.colors.text,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.fillMaxWidth().padding(horizontal = Tokens.Space.S4, vertical = Tokens.Space.S3),
    )
}

/** A button; [accessibilityIdentifier] becomes the node's test tag. */
@Composable
fun TronButton(
    label: String,
    kind: ButtonKind = ButtonKind.Secondary,
    onClick: () -> Unit,
    enabled: Boolean = true,
    accessibilityIdentifier: String? = null,
) {
    // Without an identifier the button has no test tag, so Host.tagged and Host.click cannot reach
    // it.
    val modifier = if (accessibilityIdentifier != null) Modifier.testTag(accessibilityIdentifier) else Modifier
    when (kind) {
        // The disabled colours are set here, so a disabled primary shows the border colour with
        // muted text.
        ButtonKind.Primary -> Button(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier,
            colors = ButtonDefaults.buttonColors(
                containerColor = Tron.accent,
                contentColor = Tron.colors.bg,
                disabledContainerColor = Tron.colors.border,
                disabledContentColor = Tron.colors.textMuted,
            ),
        ) { Text(label) }
        // The outlined button gets no custom colour scheme. Its label colour is switched by hand
        // on enabled, between text and textMuted.
        ButtonKind.Secondary -> OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier,
            border = BorderStroke(Dp.Hairline, Tron.colors.border),
        ) { Text(label, color = if (enabled) Tron.colors.text else Tron.colors.textMuted) }
    }
}

/** A bordered panel; [padded] leaves the padding to content that pads itself, such as rows. */
@Composable
fun TronPanel(modifier: Modifier = Modifier, padded: Boolean = true, content: @Composable () -> Unit) {
    // The border comes before the padding, so the padding lies inside the outline. With padded
    // false the padding is 0 dp and the content meets the border.
    Box(
        modifier = modifier
            .border(BorderStroke(Dp.Hairline, Tron.colors.border), PanelShape)
            .padding(if (padded) Tokens.Space.S3 else Dp(0f)),
    ) { content() }
}

/** A row with a title, a muted subtitle and [trailing] content at its end. */
@Composable
fun ListRow(title: String, subtitle: String, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(Tokens.Space.S3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.S3),
    ) {
        // weight(1f) gives the text column whatever width trailing leaves, so trailing keeps its
        // natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = Tron.colors.text)
            Text(text = subtitle, color = Tron.colors.textMuted, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

@Composable
fun SectionHeader(title: String) {
    // Accent-coloured label text, the only text in these pieces drawn in the accent.
    Text(text = title, color = Tron.accent, style = MaterialTheme.typography.labelMedium)
}

/** Stands in for the named icon [name]: a plain solid circle. */
@Composable
fun Glyph(@Suppress("UNUSED_PARAMETER") name: String, contentDescription: String?, color: Color, size: Dp) {
    // The description becomes semantics only when one is given. With null, the circle carries no
    // description.
    val described = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    // size is applied before background, so the circle fills exactly size by size.
    Box(modifier = Modifier.size(size).background(color, CircleShape).then(described))
}
