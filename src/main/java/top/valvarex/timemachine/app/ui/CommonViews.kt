/*
 * Renders the report screen's empty state: a heading, a tappable animated image loaded through
 * Coil, and hint text, stacked in a full-size column. One remembered play flag is shared by the
 * two tap handlers and a LaunchedEffect. Taps write the flag, recomposition relaunches the effect,
 * and the effect starts or stops the decoded drawable once the image has loaded.
 */
package top.valvarex.timemachine.app.ui

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.DrawableIds
import coil.ImageLoader
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import coil.request.ImageRequest

/**
 * 空报告状态视图
 * 显示标题、可点击暂停/播放的动画图片和提示文本
 */
@Composable
fun ReportEmptyStateView(
    reloadAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Starts true so the animation runs as soon as loading succeeds; both click handlers write
    // this same state object.
    val isPlaying = remember { mutableStateOf(true) }
    // 支持动画图片解码的图片加载器
    val imageLoader = remember {
        // Kept in remember so the loader and its GIF decoder are built once, not on every
        // recomposition.
        ImageLoader.Builder(context)
            .components { add(GifDecoder.Factory()) }
            .build()
    }

    val request = ImageRequest.Builder(context)
        .data(DrawableIds.reportEmptyAnimation)
        .crossfade(false) // 禁用淡入淡出
        .build()
    // 使用 rememberAsyncImagePainter 异步加载图片
    val painter = rememberAsyncImagePainter(model = request, imageLoader = imageLoader)
    // The delegated read makes this composable observe the flag, so a tap recomposes it, updates
    // the overlay and rekeys the effect below.
    val isPlayingState by isPlaying
    // Keyed on both values, so the effect relaunches when loading reaches a new state or the flag
    // flips; a pause made before loading finishes still takes effect once Success arrives.
    LaunchedEffect(painter.state, isPlayingState) {
        val state = painter.state
        // Any other painter state does nothing, because a drawable exists only after a successful
        // load.
        if (state is AsyncImagePainter.State.Success) {
            val drawable = state.result.drawable
            // 禁用重复播放（只播放一次）
            if (drawable is AnimatedImageDrawable) {
                drawable.repeatCount = 0
            }
            // Start and stop apply to any Animatable result, not only AnimatedImageDrawable.
            if (drawable is Animatable) {
                if (isPlaying.value) {
                    drawable.start()
                } else {
                    drawable.stop()
                }
            }
        }
    }
    // 容器及其内容
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(modifier)
            .background(color = Color(0xFFF2F2F7))
            .padding(bottom = 20.dp),
        // 内容水平居中
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "亲子沟通分析模型",
            modifier = Modifier.fillMaxWidth().padding(top = 50.dp),
            fontSize = 32.sp,
            color = Color(0xFFFEAE4F),
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Default,
            textAlign = TextAlign.Center,
        )

            // Passing a fresh interaction source with a null indication lets the whole image area
            // toggle playback without a ripple. For example, a tap while playing sets the flag to
            // false, the effect stops the drawable, and the play overlay appears.
            Box(
                modifier = Modifier.padding(top = 10.dp).size(323.dp, 278.dp).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { isPlaying.value = !isPlaying.value }
                ),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painter,
                    contentDescription = "Analysis Model",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // The play button is drawn over the image only while paused.
                if(!isPlayingState){
                    // This inner clickable takes the tap itself, so pressing the button sets
                    // playing to true instead of the outer box also toggling the flag back to
                    // false. Clipping before the clickable keeps its touch feedback inside the
                    // circle.
                    Box(
                        modifier = Modifier.size(64.dp).background(Color.White.copy(alpha = 0.9f), CircleShape).clip(CircleShape).clickable(onClick = { isPlaying.value = true }),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = "Play",
                            modifier = Modifier.size(44.dp),
                            tint = Color(0xFFFEAE4F),
                        )
                    }
                }
            }
        Text(
            // 多行文本
            text = "听懂爱的四个象限，把每一次开口都变成正向奔赴\n" +
                    "开始录音后，AI助手为您分析",
            // 文本占位
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
            // 文本大小
            fontSize = 14.sp,
            // 文本颜色
            color = Color(0xFF757575),
            // 文本居中
            textAlign = TextAlign.Center,
            // 行高
            lineHeight = 22.sp
        )
        // Weight 1f takes up the leftover height, so the content above stays pinned to the top and
        // the empty space falls below the hint text.
        Spacer(
            modifier = Modifier.weight(1f)
        )

    }
}
