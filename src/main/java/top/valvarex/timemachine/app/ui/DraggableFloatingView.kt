/*
 * Draws a circular floating button that can be dragged around a full-size container and toggles
 * audio recording, with a Lottie animation that reflects the recording state. The button appears
 * only after the container is measured. Its pixel position is then read from SharedPreferences and
 * clamped to the container, and is written back whenever a drag ends. Tapping while recording
 * stops the recording through AudioRecordManager, shows the analysis prompt and starts analysis of
 * cached files in a coroutine. Tapping while idle requests permissions and starts
 * AudioRecordingService once they are granted. A paused-but-not-recording state from the manager's
 * flows raises a dialog that either resumes or clears the pause.
 */
package top.valvarex.timemachine.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.service.AudioRecordingService
import top.valvarex.timemachine.app.util.AudioRecordManager

@Composable
fun DraggableFloatingView() {
    val context = LocalContext.current
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    // remember keeps one manager reference across recompositions, and the two collected flows
    // recompose this view whenever recording or paused state changes.
    val audioRecordManager = remember { AudioRecordManager.getInstance(context) }
    val recordingState = audioRecordManager.getRecordingStateFlow().collectAsState()
    val pausedState = audioRecordManager.getPausedStateFlow().collectAsState()
    // Set to true only after a successful stop, and reset only by the analysis view's onDismiss.
    val analysisPromptVisible = remember { mutableStateOf(false) }
    val isRecording by recordingState
    // Keyed on isRecording, so the log runs once per state change rather than on every
    // recomposition.
    LaunchedEffect(isRecording) {
        Log.d("DraggableFloatingView", "录音状态变更: isRecording = $isRecording")
    }
    // The offset_x and offset_y entries hold raw pixel values, not dp.
    val prefs = remember { context.getSharedPreferences("draggable_view_prefs", Context.MODE_PRIVATE) }
    val dragSize = 60.dp
    // Offsets and the container size are in pixels, so every dp constant is converted once here.
    val dragSizePx = with(density) { dragSize.toPx() }
    val margin = 16.dp
    val marginPx = with(density) { margin.toPx() }
    val extraBottomMargin = 100.dp
    val extraBottomMarginPx = with(density) { extraBottomMargin.toPx() }
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = Modifier.fillMaxSize().onSizeChanged { containerSize.value = it }
    ) {
        // The button is only placed once the container has been measured
        if (containerSize.value != IntSize.Zero) {
            val containerWidth = containerSize.value.width.toFloat()
            val containerHeight = containerSize.value.height.toFloat()
            // Default position: bottom-right corner, kept clear of the bottom area
            val defaultX = if (containerWidth > 0f) containerWidth - dragSizePx - marginPx else 0f
            // Example at density 3 in a 1080x2000 container: the button is 180, the margin 48 and
            // the extra bottom space 300, so defaultX = 852 and defaultY = 2000-180-48-300 = 1472.
            // In a short container defaultY can go negative, and the coerceIn below raises it to
            // 0.
            val defaultY = if (containerHeight > 0f) containerHeight - dragSizePx - marginPx - extraBottomMarginPx else 0f
            // Keyed on the container size, so a resize re-reads the saved value and clamps it
            // again. max(0, width - size) keeps the range non-empty when the container is narrower
            // than the button, because coerceIn throws if min exceeds max.
            val offsetX = remember(containerWidth, containerHeight) {
                val saved = if (prefs.contains("offset_x")) prefs.getFloat("offset_x", 0f) else defaultX
                mutableFloatStateOf(saved.coerceIn(0f, max(0f, containerWidth - dragSizePx)))
            }
            // The same clamp as X. The upper bound ignores the margins, so a saved position can
            // sit flush against the bottom edge.
            val offsetY = remember(containerWidth, containerHeight) {
                val saved = if (prefs.contains("offset_y")) prefs.getFloat("offset_y", 0f) else defaultY
                mutableFloatStateOf(saved.coerceIn(0f, max(0f, containerHeight - dragSizePx)))
            }
            // Only RECORD_AUDIO decides the outcome, and a missing entry counts as denied. The
            // notification result is ignored.
            val permissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                val granted = permissions[Manifest.permission.RECORD_AUDIO] ?: false
                if (granted) {
                    Log.d("DraggableFloatingView", "权限已获取，开始录音服务")
                    AudioRecordingService.startService(context)
                } else {
                    Toast.makeText(context, "需要麦克风权限才能录音", Toast.LENGTH_SHORT).show()
                }
            }
            // The recording animation plays only while recording and not paused. Both the paused
            // and idle states use the idle animation, and each choice loops forever.
            val resID = if (isRecording && !pausedState.value) R.raw.recording_animation else R.raw.idle_animation
            val composition = rememberLottieComposition(LottieCompositionSpec.RawRes(resID))
            val progress by animateLottieCompositionAsState(
                composition.value,
                isPlaying = true,
                iterations = LottieConstants.IterateForever
            )
            // All three actions clear the paused flag, which closes the dialog. Continue also
            // starts the service directly, without asking for permissions again.
            if (pausedState.value && !isRecording) {
                AlertDialog(
                    onDismissRequest = { audioRecordManager.clearPausedState() },
                    confirmButton = {
                        TextButton(onClick = {
                            audioRecordManager.clearPausedState()
                            AudioRecordingService.startService(context)
                        }) {
                            Text("继续录音")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { audioRecordManager.clearPausedState() }) {
                            Text("取消")
                        }
                    },
                    title = { Text("录音已暂停") },
                    text = { Text("录音已暂停，是否继续录音？") }
                )
            }
            // Rebuilt on every recomposition, so it always sees the latest isRecording value.
            val onToggleRecord: () -> Unit = {
                if (isRecording) {
                    // A null result is only logged. In that case no prompt is shown and no
                    // analysis starts.
                    val file = audioRecordManager.stopRecording()
                    if (file != null) {
                        Log.i("DraggableFloatingView", "停止录音成功，文件路径: ${file.absolutePath}")
                        analysisPromptVisible.value = true
                        // This runs in the composition's scope, so the analysis is cancelled if
                        // this view leaves composition.
                        coroutineScope.launch {
                            Log.i("DraggableFloatingView", "开始调用 analyzeUnanalyzedFilesInCacheDirectory")
                            audioRecordManager.analyzeUnanalyzedFilesInCacheDirectory()
                            Log.i("DraggableFloatingView", "调用 analyzeUnanalyzedFilesInCacheDirectory 完成")
                        }
                    } else {
                        Log.e("DraggableFloatingView", "停止录音失败，返回文件为空")
                    }
                } else {
                    Log.d("DraggableFloatingView", "点击开始录音，请求权限")
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
                    // requested only on those versions.
                    val permissionsNeeded = mutableListOf(Manifest.permission.RECORD_AUDIO)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    permissionLauncher.launch(permissionsNeeded.toTypedArray())
                }
            }
            // offset comes before size so the whole button moves. Drag detection only claims a
            // gesture after touch slop, so a plain tap still reaches clickable.
            val dragModifier = Modifier
                .offset { IntOffset(x = offsetX.value.roundToInt(), y = offsetY.value.roundToInt()) }
                .size(dragSize)
                // Keyed on the container size, so a drag after a resize moves the current offsets
                // within the current bounds.
                .pointerInput(containerWidth, containerHeight) {
                    // Each drag adds the pointer delta and clamps it. For example, offsetX 852
                    // plus a 300 drag in a 1080 container gives 900. Only the drag's end saves the
                    // position.
                    detectDragGestures(
                        onDragEnd = {
                            prefs.edit().putFloat("offset_x", offsetX.value).putFloat("offset_y", offsetY.value).apply()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            offsetX.value = (offsetX.value + dragAmount.x).coerceIn(0f, max(0f, containerWidth - dragSizePx))
                            offsetY.value = (offsetY.value + dragAmount.y).coerceIn(0f, max(0f, containerHeight - dragSizePx))
                        }
                    )
                }
                .clip(CircleShape)
                .clickable(onClick = onToggleRecord)
            // matchParentSize makes the animation fill the 60dp circle. progress is passed as a
            // lambda so each frame is read when it is drawn.
            Box(modifier = dragModifier) {
                LottieAnimation(
                    composition = composition.value,
                    progress = { progress },
                    modifier = Modifier.matchParentSize()
                )
            }
            // The flag is cleared through this view's onDismiss callback.
            AnalysisProcessingAlertView(
                visible = analysisPromptVisible.value,
                onDismiss = { analysisPromptVisible.value = false }
            )
        }
    }
}
