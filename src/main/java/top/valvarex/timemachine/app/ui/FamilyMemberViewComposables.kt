/*
 * Provides fixed Compose content for a family-member screen: a back arrow and navigation bar, an
 * add-member badge, edit and delete icons, and the texts and buttons of a delete confirmation.
 * Each nested object has one renderContent function, and each property at the end wraps one of
 * them in a composable lambda so it can be passed as a slot. Button labels use a RowScope
 * receiver, backButtonLambda takes the back callback as its argument, and the rest take nothing.
 * Nothing is stored; every call only emits its content.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object FamilyMemberViewComposables {

    object BackIconContent {
        @Composable
        fun renderContent() {
            // 返回箭头图标
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "返回",
                tint = Color.White
            )
        }
    }

    object BackButtonContent {
        /**
         * Passes null as the first argument and hands onBack to TopNavigationBar twice, once
         * directly and once wrapped in a new lambda, so both callback arguments run the same back
         * action.
         */
        @Composable
        fun renderContent(onBack: () -> Unit) {
            // 顶部导航栏，返回时触发onBack回调
            TopNavigationBar(
                null,
                onBack,
                {
                    onBack()
                }
            )
        }
    }

    object AddMemberContent {
        /**
         * The 16 dp icon centred in a 24 dp box leaves 4 dp on each side, and the 1.5 dp white
         * ring is drawn inside the box's bounds in that margin.
         */
        @Composable
        fun renderContent() {
            // 添加成员内容布局：圆形描边中的加号图标
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .border(1.5.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // 添加成员图标
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "添加成员",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            }
        }
    }

    object ConfirmButtonContent {
        /**
         * The scope argument is not read; the label takes the theme's error colour, while the
         * cancel label keeps Text's default colour.
         */
        @Composable
        fun renderContent(scope: RowScope) {
            // 确认按钮
            Text("确认", color = MaterialTheme.colorScheme.error)
        }
    }

    object CancelButtonContent {
        @Composable
        fun renderContent(scope: RowScope) {
            // 取消按钮
            Text("取消")
        }
    }

    object DeletePromptContent {
        /**
         * Filling the width makes TextAlign.Center centre the text across the whole available
         * width.
         */
        @Composable
        fun renderContent() {
            // 是否删除成员提示
            Text(
                "是否删除成员？",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }

    object DeleteWarningContent {
        /**
         * Without fillMaxWidth, centring applies only within the text's own width, which matters
         * once the message wraps onto several lines.
         */
        @Composable
        fun renderContent() {
            // 删除警告内容
            Text("确定要删除这个家庭成员吗？此操作不可撤销。", textAlign = TextAlign.Center)
        }
    }

    object EditLabelContent {
        /**
         * These row-action icons are 20 dp and black, unlike the white icons above.
         */
        @Composable
        fun renderContent() {
            // 编辑成员图标
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "编辑",
                modifier = Modifier.size(20.dp),
                tint = Color.Black
            )
        }
    }

    object DeleteLabelContent {
        @Composable
        fun renderContent() {
            // 删除成员图标
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "删除",
                modifier = Modifier.size(20.dp),
                tint = Color.Black
            )
        }
    }

    val backIconLambda: @Composable () -> Unit = {
        BackIconContent.renderContent()
    }

    /**
     * The only property that takes an argument; the caller supplies the back callback and it is
     * forwarded unchanged to BackButtonContent.
     */
    val backButtonLambda: @Composable (() -> Unit) -> Unit = { onBack ->
        BackButtonContent.renderContent(onBack)
    }

    val addMemberLambda: @Composable () -> Unit = {
        AddMemberContent.renderContent()
    }

    val confirmButtonLambda: @Composable RowScope.() -> Unit = {
        ConfirmButtonContent.renderContent(this)
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        CancelButtonContent.renderContent(this)
    }

    val deletePromptLambda: @Composable () -> Unit = {
        DeletePromptContent.renderContent()
    }

    val deleteWarningLambda: @Composable () -> Unit = {
        DeleteWarningContent.renderContent()
    }

    val editLabelLambda: @Composable () -> Unit = {
        EditLabelContent.renderContent()
    }

    val deleteLabelLambda: @Composable () -> Unit = {
        DeleteLabelContent.renderContent()
    }
}
