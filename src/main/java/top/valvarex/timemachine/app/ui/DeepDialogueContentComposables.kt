/*
 * Supplies Spacer items of fixed height (1, 10 and 100 dp) as lambdas with a LazyItemScope
 * receiver. Each public value delegates to a private object whose extension function needs that
 * receiver, so the values only run inside a lazy list item.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object DeepDialogueContentComposables {
    private object DeepDialogueSpacer10Content {
        @Composable
        fun LazyItemScope.renderSpacer10Item() { Spacer(Modifier.height(10.dp)) }
    }

    private object DeepDialogueSpacer1Content {
        @Composable
        fun LazyItemScope.renderSpacer1Item() { Spacer(Modifier.height(1.dp)) }
    }

    private object DeepDialogueSpacer100Content {
        @Composable
        fun LazyItemScope.renderSpacer100Item() { Spacer(Modifier.height(100.dp)) }
    }

    /**
     * run makes the private object the receiver, while the lambda's LazyItemScope stays in scope.
     * That lets the extension be called.
     */
    val spacer10Content: @Composable LazyItemScope.() -> Unit = { DeepDialogueSpacer10Content.run { renderSpacer10Item() } }
    val spacer100Content: @Composable LazyItemScope.() -> Unit = { DeepDialogueSpacer100Content.run { renderSpacer100Item() } }
    val spacer1Content: @Composable LazyItemScope.() -> Unit = { DeepDialogueSpacer1Content.run { renderSpacer1Item() } }
}
