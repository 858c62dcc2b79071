/*
 * Chooses the color scheme and wraps content in MaterialTheme. The wallpaper-based dynamic scheme
 * is used only when dynamicColor is true and the device runs API 31 (S) or later; otherwise the
 * built-in dark or light defaults are chosen by darkTheme.
 */
package top.valvarex.timemachine.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * 应用主题
 */
@Composable
fun MaterialSurface(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // 动态取色（Android 12+）
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // For example, dynamicColor true on an API 30 device skips this branch, and darkTheme true
        // then selects darkColorScheme().
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
