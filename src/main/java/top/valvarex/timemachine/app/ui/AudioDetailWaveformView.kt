/*
 * Draws a 56dp-tall strip of barCount rounded bars from a list of amplitude values. Bars already
 * passed by progress, a 0–1 fraction of the list, get a gradient, and the rest get translucent
 * black. The composable works out pixel sizes and colours and passes them to drawWaveform.
 * drawWaveform picks a window of the data that scrolls to keep the cursor centred, then draws the
 * bars and a vertical cursor line.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.max

@Composable
fun AudioDetailWaveformView(
    allData: List<Float>,
    barCount: Int = 60,
    progress: Float,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier.height(56.dp)
    ) {
        val density = LocalDensity.current
        val barWidth = with(density) { 3.dp.toPx() }
        val spacing = with(density) { 2.dp.toPx() }

        val playedColor1 = Color(0xFFFADAAD)
        val playedColor2 = Color(0xFFE0B184)
        val unplayedColor = Color.Black.copy(alpha = 0.2f) // 淡灰色
        val progressLineColor = Color(0xFFC48E5F)

        Canvas(modifier = Modifier.fillMaxSize()) {
            drawWaveform(
                progress = progress,
                waveform = allData,
                barCount = barCount,
                barWidth = barWidth,
                spacing = spacing,
                density = density,
                playedColor1 = playedColor1,
                playedColor2 = playedColor2,
                unplayedColor = unplayedColor,
                progressLineColor = progressLineColor
            )
        }
    }
}

private fun DrawScope.drawWaveform(
    progress: Float,
    waveform: List<Float>,
    barCount: Int,
    barWidth: Float,
    spacing: Float,
    density: Density,
    playedColor1: Color,
    playedColor2: Color,
    unplayedColor: Color,
    progressLineColor: Color
) {
    // Progress is clamped to 0..1 and scaled to the data length. An empty list counts as one
    // point, so every bar then falls back to the minimum height.
    val progress = progress.coerceIn(0f, 1f)
    val totalPoints = max(1, waveform.size)
    val progressPoint = (progress * totalPoints).toDouble()

    val visibleHalf = barCount / 2
    val offset: Int
    val progressPointInVisible: Double

    // The first shown data index stays at the start until progress reaches half the window and
    // stays at the end for the last half window. Otherwise it scrolls so the cursor sits at bar
    // visibleHalf. For example, with 200 points and 60 bars, progressPoint 100 gives offset 70
    // with the cursor at 30, and progressPoint 185 gives offset 140 with the cursor at 45.
    if (progressPoint <= visibleHalf) {
        offset = 0
        progressPointInVisible = progressPoint
    } else if (progressPoint >= (totalPoints - visibleHalf)) {
        offset = max(0, totalPoints - barCount)
        progressPointInVisible = progressPoint - offset
    } else {
        offset = (progressPoint - visibleHalf).toInt()
        progressPointInVisible = visibleHalf.toDouble()
    }

    val totalWidth = barCount * barWidth + (barCount - 1) * spacing
    // This centres the strip, and a strip wider than the canvas gets a negative start and is
    // clipped on both sides.
    val startX = (size.width - totalWidth) / 2f

    for (i in 0 until barCount) {
        val index = offset + i
        // Indexes past the data, such as when there are fewer points than bars, and values under
        // 0.1 both draw at 0.1. The bar height is that fraction of the canvas height, but never
        // below 4dp.
        val value = if (index in waveform.indices) max(0.1f, waveform[index]) else 0.1f
        val barHeight = max(with(density) { 4.dp.toPx() }, value * size.height)

        // A bar counts as played once progress passes its whole point, except the last bar, which
        // needs only half. With 200 points, index 199 becomes played at 199.5.
        val isPlayed = if (index == totalPoints - 1) {
            progressPoint >= (index + 1 - 0.5)
        } else {
            progressPoint >= (index + 1)
        }

        val xPosition = startX + (barWidth + spacing) * i
        val yPosition = (size.height - barHeight) / 2f
        val corner = with(density) { 1.dp.toPx() }

        if (isPlayed) {
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(playedColor1, playedColor2)
                ),
                topLeft = Offset(xPosition, yPosition),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(corner)
            )
        } else {
            drawRoundRect(
                color = unplayedColor,
                topLeft = Offset(xPosition, yPosition),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(corner)
            )
        }
    }

    // 进度光标
    val progressX =
        startX + ((barWidth + spacing) * progressPointInVisible).toFloat() - with(density) { 1.dp.toPx() }
    // The 2dp cursor is shifted left by 1dp so it is centred on the left edge of bar
    // progressPointInVisible.
    drawRect(
        color = progressLineColor,
        topLeft = Offset(progressX, 0f),
        size = Size(with(density) { 2.dp.toPx() }, size.height)
    )
}
