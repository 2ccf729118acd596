/*
 * Spacing values in dp, used by the components for padding, gaps and corners.
 */
package ai.garretro.ui.tokens

import androidx.compose.ui.unit.dp

/** Design tokens shared by the screens. */
object Tokens {
    /** The spacing scale, 4 dp a step. */
    object Space {
        val S2 = 8.dp
        val S3 = 12.dp
        val S4 = 16.dp
    }
}
