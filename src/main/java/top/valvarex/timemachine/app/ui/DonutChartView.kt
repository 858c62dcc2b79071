/*
 * Draws a ring chart with a Lottie animation in the middle. Each item's percent is its share of
 * 100, and the arcs run clockwise from 12 o'clock in list order. The caller owns the selection: a
 * tap on another item's arc is passed to onSelect, while a tap on the selected arc or on the
 * centre only increments clickCount. That counter drives a LaunchedEffect that briefly stops and
 * then restarts the single-pass animation chosen by selectedType.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import top.valvarex.timemachine.app.R

@Composable
fun DonutChartView(
    list: List<CommunicationItem>,
    selectedType: String,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier
) {
    val strokeNormal = 24.dp
    val strokeSelected = 34.dp

    // Percents are read as parts of 100, so a percent of 25 gives 25 / 100 * 360 = 90 degrees of
    // sweep; if the list sums below 100, the rest of the ring stays empty.
    val total = 100.0

    // 控制动画播放/暂停
    var isPlaying by remember { mutableStateOf(true) }

    // 点击次数，作为重新播放动画的触发器
    var clickCount by remember { mutableIntStateOf(0) }

    // Any type other than A, B or C, including D itself, falls back to the D resource.
    val animationRes = when (selectedType) {
        "A" -> R.raw.misc_resource_a
        "B" -> R.raw.misc_resource_b
        "C" -> R.raw.misc_resource_c
        "D" -> R.raw.misc_resource_d
        else -> R.raw.misc_resource_d
    }

    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(animationRes))

    // 每次点击后先暂停再恢复播放，使动画从头开始
    LaunchedEffect(clickCount) {
        // Skips the first run at 0 so the animation plays once on first show without being paused.
        if (clickCount > 0) {
            isPlaying = false
            // The short false spell lets the animation state see a fresh switch to true, and with
            // restartOnPlay that replays from the start.
            delay(50)
            isPlaying = true
        }
    }

    // With iterations set to 1, the animation runs once and then holds at its end until replayed.
    val progress by animateLottieCompositionAsState(
        composition = composition,
        isPlaying = isPlaying,
        restartOnPlay = true,
        iterations = 1
    )

    Box(modifier = modifier.size(180.dp), contentAlignment = Alignment.Center) {

        val density = LocalDensity.current
        // Converted to pixels here because drawDonut takes raw floats.
        val strokeNormalPx = with(density) { strokeNormal.toPx() }
        val strokeSelectedPx = with(density) { strokeSelected.toPx() }

        // 图表，同时检测扇区点击
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(list, selectedType, onSelect) {
                    // The detector restarts whenever list, selectedType or onSelect changes, so
                    // this lambda never matches taps against stale values.
                    detectTapGestures(onTap = { offset ->
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val dx = offset.x - center.x
                        val dy = offset.y - center.y
                        // 点击落在圆环内侧空白区域时忽略
                        if (sqrt(dx * dx + dy * dy) < 50.dp.toPx()) {
                            // Taps inside a 50dp radius are left for the centre animation; only
                            // this inner limit is checked.
                            return@detectTapGestures
                        }
                        // 以 12 点钟方向为 0 度，顺时针计算角度
                        var angle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90
                        var startAngle = 0f
                        if (angle < 0f) {
                            // atan2 puts 0 at 3 o'clock, and the +90 moves 0 to 12 o'clock, so a
                            // tap up and to the left gives -135 + 90 = -45, which becomes 315
                            // here.
                            angle += 360
                        }
                        for (item in list) {
                            // Uses the same sweep formula as drawDonut, so the hit ranges line up
                            // with the drawn arcs.
                            val sweep = (item.percent / total * 360).toFloat()
                            // The range is half-open, so an angle exactly on a boundary belongs to
                            // the next item.
                            if (angle >= startAngle && angle < startAngle + sweep) {
                                if (selectedType != item.type) {
                                    onSelect(item.type)
                                } else {
                                    // Tapping the already selected arc does not call onSelect
                                    // again; it only replays the animation.
                                    clickCount++
                                }
                                return@detectTapGestures
                            }
                            startAngle += sweep
                        }
                    })
                }
        ) {
            drawDonut(
                strokeNormalPx,
                list,
                total,
                selectedType,
                strokeSelectedPx
            )
        }

        // 中心 Lottie 动画，点击后重新播放
        Box(
            modifier = Modifier
                .size(100.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { clickCount++ }
        ) {
            LottieAnimation(
                composition = composition,
                progress = { progress },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}



fun DrawScope.drawDonut(
    strokeWidth: Float,
    list: List<CommunicationItem>,
    total: Double,
    selectedType: String?,
    selectedStrokeWidth: Float
) {
    var startAngle = -90f

    // A faint full ring is drawn first, so any share not covered by an arc still shows as a track.
    drawCircle(
        color = Color.White.copy(alpha = 0.2f),
        style = Stroke(strokeWidth)
    )

    list.forEach { item ->
        val sweep = (item.percent / total * 360).toFloat()

        // Only the selected item's arc is widened; every other arc keeps the normal width.
        val arcStrokeWidth = if (item.type == selectedType) selectedStrokeWidth else strokeWidth

        // Butt caps end each arc exactly at its angle, so neighbouring arcs meet without
        // overlapping.
        drawArc(
            color = item.color,
            startAngle = startAngle,
            sweepAngle = sweep,
            useCenter = false,
            style = Stroke(arcStrokeWidth, cap = StrokeCap.Butt)
        )

        startAngle += sweep
    }
}
