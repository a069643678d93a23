package org.zentavio.emulator.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** The app's colours: dark surfaces, one blue accent, and status colours for good / bad / warn. */
object Capy {
    val background = Color(0xFF07090E)
    val surface = Color(0xFF1A1F2B)
    val surfaceHigh = Color(0xFF262D3D)
    val accent = Color(0xFF3D8BFF)
    val accentSoft = Color(0xFF1E3560)
    val textPrimary = Color(0xFFF1F3F7)
    val textSecondary = Color(0xFF9AA3B5)
    val textMuted = Color(0xFF5E6778)
    val good = Color(0xFF3FCF8E)
    val bad = Color(0xFFFF5A5F)
    val warn = Color(0xFFFFB547)
    val scrim = Color(0xB3000000)
}

/** Material 3 dark theme built from the [Capy] colours; text without a colour of its own is light. */
@Composable
fun CapyPS5Theme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Capy.accent,
            onPrimary = Color.White,
            secondary = Capy.accentSoft,
            background = Capy.background,
            onBackground = Capy.textPrimary,
            surface = Capy.surface,
            onSurface = Capy.textPrimary,
            surfaceVariant = Capy.surfaceHigh,
            onSurfaceVariant = Capy.textSecondary,
            error = Capy.bad,
        ),
    ) {
        CompositionLocalProvider(LocalContentColor provides Capy.textPrimary, content = content)
    }
}
