/*
 * Builds the user agreement screen. A Scaffold gets a CommonNavigationBar top bar titled 用户协议 and
 * takes its body from the shared bodyContent lambda. AgreementSection stacks a bold title over
 * smaller body text for one paragraph. The back button is delegated to AgreementLinkContent, which
 * picks between a gesture callback from the composition and the caller's onBack.
 */
package top.valvarex.timemachine.app.ui

import top.valvarex.timemachine.app.ui.UserAgreementViewComposables
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 用户协议中的一个段落：标题加正文
 */
@Composable
internal fun AgreementSection(title: String, text: String) {
    // spacedBy(8.dp) adds 8dp only between the title and the body, not around them. The body's
    // 20sp line height gives 14sp text extra leading.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier,
        horizontalAlignment = Alignment.Start,
        content = {
            Text(
                title,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
}

/**
 * 用户协议页面
 */
@Composable
fun UserAgreementView(onBack: () -> Unit = {}) {
    // Read from the composition each time this runs. With no non-null provider and the default
    // empty onBack, a back tap does nothing.
    val backAction: (() -> Unit)? = backGestureLocal.current
    // WindowInsets(0.dp) stops the Scaffold adding system-bar insets to the content padding. The
    // body is padded only for the top bar.
    Scaffold(
        topBar = {
            CommonNavigationBar(
                title = "用户协议",
                backButton = {
                    AgreementLinkContent(backAction = backAction, onBack = onBack).run {
                        // run supplies the receiver renderContent needs. A new
                        // AgreementLinkContent is built each time the top bar recomposes, carrying
                        // only the two callbacks.
                        renderContent()
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0.dp),
        content = UserAgreementViewComposables.bodyContent
    )
}
