/*
 * Holds reusable composable lambdas for a profile-editing screen: a white back arrow, button
 * labels, a keyword input hint and an image-source label. The RowScope.() -> Unit lambdas fit
 * button content slots, and the plain () -> Unit ones fit other slots. The values suffixed with 2
 * render the same content as their unsuffixed counterparts.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ProfileEditLambdas {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = Color.White)
    }

    val saveButton: @Composable RowScope.() -> Unit = {
        Text("保存", color = Color.White)
    }

    val editButton: @Composable RowScope.() -> Unit = {
        Text("编辑")
    }

    /**
     * The hint asks for keywords separated by commas, shown as an escaped quoted comma.
     */
    val keywordHint: @Composable () -> Unit = { Text("请输入\",\"隔离的关键词") }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val saveButton2: @Composable RowScope.() -> Unit = {
        Text("保存", color = Color.White)
    }

    val editButton2: @Composable RowScope.() -> Unit = {
        Text("编辑")
    }

    val cancelButton2: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val imageSourceLabel: @Composable () -> Unit = { Text("选择图片来源") }

    val takePhotoButton: @Composable RowScope.() -> Unit = {
        Text("拍照")
    }

    val pickAlbumButton: @Composable RowScope.() -> Unit = {
        Text("从相册选择")
    }
}
