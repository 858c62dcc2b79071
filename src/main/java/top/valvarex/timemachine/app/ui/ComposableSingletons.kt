/*
 * Keeps composable lambdas as shared values, so each one is a single instance. Three take a back
 * callback and show a sub-screen with it, one is a confirm label for a button's content, and two
 * draw the centered title and message of a feedback dialog.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Composable lambdas used by the profile screen
internal object ComposableSingletons {
    val familyMemberContent: @Composable (onBack: () -> Unit) -> Unit = { onBack ->
        FamilyMemberView(onBack = onBack)
    }

    val localAudioListContent: @Composable (onBack: () -> Unit) -> Unit = { onBack ->
        LocalAudioListView(onBack = onBack)
    }

    val favoritesContent: @Composable (onBack: () -> Unit) -> Unit = { onBack ->
        FavoritesActivity(onBackClick = onBack)
    }

    /**
     * The RowScope receiver lets this lambda be passed straight in as the content of a Material3
     * button.
     */
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "确定")
    }

    val feedbackTitle: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(text = "问题反馈", textAlign = TextAlign.Center)
        }
    }

    /**
     * fillMaxWidth gives the Box a width to center in, while TextAlign centers each line split by
     * the newlines.
     */
    val feedbackMessage: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                text = "如果您遇到任何问题\n或者有任何建议和需求，\n请直接添加微信\nexample_support进行沟通，\n感谢您的积极参与！",
                textAlign = TextAlign.Center
            )
        }
    }
}
