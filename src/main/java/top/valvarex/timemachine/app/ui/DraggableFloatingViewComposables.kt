/*
 * Provides the fixed Chinese texts of a recording-interrupted prompt as Compose content. Each
 * nested object holds one renderContent function, and the matching property at the end wraps that
 * call in a composable lambda so it can be passed as a slot. The two button labels take a RowScope
 * receiver, while the title and message lambdas take none.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DraggableFloatingViewComposables {

    object RestartButtonContent {
        @Composable
        fun renderContent(scope: RowScope) {
            // 重新开始按钮
            Text("重新开始")
        }
    }

    object CancelButtonContent {
        @Composable
        fun renderContent(scope: RowScope) {
            // 取消按钮
            Text("取消")
        }
    }

    object RecordingInterruptedContent {
        @Composable
        fun renderContent() {
            // 录音中断文本
            Text("录音中断")
        }
    }

    object RestartPromptContent {
        @Composable
        fun renderContent() {
            // 重新开始提示文本
            Text("录音中断，是否重新开始录音？")
        }
    }

    /**
     * The RowScope receiver is forwarded as the scope argument, which renderContent accepts but
     * does not read.
     */
    val restartButtonLambda: @Composable RowScope.() -> Unit = {
        RestartButtonContent.renderContent(this)
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        CancelButtonContent.renderContent(this)
    }

    /**
     * Having no receiver, this and restartPromptLambda fit slots typed as a plain composable
     * lambda rather than a row-scoped one.
     */
    val recordingInterruptedLambda: @Composable () -> Unit = {
        RecordingInterruptedContent.renderContent()
    }

    val restartPromptLambda: @Composable () -> Unit = {
        RestartPromptContent.renderContent()
    }
}
