/*
 * Shows a privacy policy screen with a top navigation bar, a back button and body content from
 * PrivacyPolicyComposables. PolicySection draws one titled block of policy text. The back button
 * chooses its handler from the composition's back-gesture value.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Puts a bold onSurface title above onSurfaceVariant body text, 8dp apart and left-aligned.
 */
@Composable
internal fun PolicySection(
    title: String,
    content: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )

        // The 20sp line height on 14sp text spaces out long paragraphs.
        Text(
            text = content,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * onBack defaults to a no-op, so with no local handler the button does nothing.
 */
@Composable
fun PrivacyPolicyView(onBack: () -> Unit = {}) {
    // The click lambda captures this value as read at the latest recomposition.
    val backGesture = backGestureLocal.current

    // Zero content insets keep system-bar padding out of paddingValues, so only the top bar
    // offsets the body.
    Scaffold(
        topBar = {
            CommonNavigationBar(
                title = "隐私政策",
                backButton = {
                    // A provided back handler takes precedence over onBack
                    IconButton(
                        onClick = { backGesture?.invoke() ?: onBack() },
                    ) {
                        PrivacyPolicyComposables.privacyPolicyBackButton()
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0.dp),
        content = PrivacyPolicyComposables.privacyPolicyContent,
    )
}
