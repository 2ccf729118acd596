/*
 * Defines the fixed Tron colours and a dark Material scheme built from them. Material components
 * and code that reads Tron directly therefore draw with the same values.
 */
package ai.garretro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The Tron palette: light text on a near-black ground, one cyan accent. */
object Tron {
    class Colors(
        val bg: Color,
        val text: Color,
        val textMuted: Color,
        val danger: Color,
        val border: Color,
    )

    /**
     * A single shared instance: changing a value here recolours every screen that reads it.
     */
    val colors = Colors(
        bg = Color(0xFF0A0F14),
        text = Color(0xFFE6F1FF),
        textMuted = Color(0xFF8AA0B4),
        danger = Color(0xFFFF5C6C),
        border = Color(0xFF2A3A4A),
    )

    val accent = Color(0xFF3FD8FF)
}

/** The Material theme in the Tron palette, for the app named [app]. */
@Composable
fun GarretroTheme(@Suppress("UNUSED_PARAMETER") app: String, content: @Composable () -> Unit) {
    // Puts Tron into the scheme's slots. accent becomes primary, bg serves as both background and
    // surface, and danger becomes error. Slots not named keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Tron.accent,
            onPrimary = Tron.colors.bg,
            background = Tron.colors.bg,
            onBackground = Tron.colors.text,
            surface = Tron.colors.bg,
            onSurface = Tron.colors.text,
            outline = Tron.colors.border,
            error = Tron.colors.danger,
        ),
        content = content,
    )
}
