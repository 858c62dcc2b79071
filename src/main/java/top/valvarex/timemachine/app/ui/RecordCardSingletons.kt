/*
 * Holds reusable Compose content lambdas for record cards: an icon, a sheet drag handle,
 * photo-source choices, delete-dialog text and an empty-list placeholder. Each is a val on a
 * singleton object, so every access returns the same lambda instance.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.DrawableIds
import androidx.compose.ui.text.style.TextAlign

object RecordCardSingletons {

    /**
     * The null contentDescription makes the icon decorative to accessibility services; size and
     * tint are fixed, not taken from the theme.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = DrawableIds.cardIcon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF212121)
        )
    }

    /**
     * The opt-in is required because BottomSheetDefaults.DragHandle is experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val dragHandleLambda: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * fillMaxWidth together with TextAlign.Center centers the label across the whole row, not just
     * within the text's own width.
     */
    val takePhotoLambda: @Composable () -> Unit = {
        Text(text = "拍照", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    val pickAlbumLambda: @Composable () -> Unit = {
        Text(text = "从相册选择", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }

    val cancelLabelLambda: @Composable () -> Unit = {
        Text(
            text = "取消",
            modifier = Modifier.fillMaxWidth(),
            color = Color.Gray,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed to one directly.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Red text marks the destructive choice, in contrast to the gray cancel labels.
     */
    val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text("删除", color = Color.Red)
    }

    val deleteMessageLambda: @Composable () -> Unit = @Composable {
        Text(text = "确定要删除这条记录吗？删除后将无法恢复。")
    }

    val confirmDeleteLambda: @Composable () -> Unit = @Composable {
        Text(text = "确认删除")
    }

    /**
     * The LazyItemScope receiver lets this be used as an item body in a lazy list; the 40dp top
     * padding pushes the gray text below the list's top edge.
     */
    val emptyContentLambda: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "暂无内容", color = Color.Gray, fontSize = 14.sp)
        }
    }
}
