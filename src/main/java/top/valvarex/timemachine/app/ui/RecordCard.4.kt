package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.AppLogger
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.LogCategory

/**
 * 对话气泡行
 */
@Composable
fun RecordCardDialogueRow(
    detail: ASRResult,
    isPlaying: Boolean,  // 播放状态
    onBubbleTap: () -> Unit
) {
    val context = LocalContext.current
    val familyMemberManager = FamilyMemberManager.getInstance(context)
    // This one flag mirrors the whole row: side of the avatar, alignment, label/time order, icon
    // side and bubble colours.
    val isChild = familyMemberManager.isChildSpeaker(detail.speaker)
    
    // 验证状态传递
    androidx.compose.runtime.LaunchedEffect(isPlaying) {
        if (isPlaying) {
            android.util.Log.d("RecordCard", "Row is playing: speaker=${detail.speaker}, text=${detail.text.take(10)}")
        }
    }
    
    // Bottom alignment keeps the avatar level with the bubble rather than the label line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isChild) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (!isChild) {
            FamilyMemberAvatarView(
                speaker = detail.speaker,
                size = 32.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        
        // weight(1f, fill = false) lets the column shrink to its content while capping it at the
        // space left beside the avatar, so long text wraps instead of pushing the avatar off
        // screen.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = if (isChild) Alignment.End else Alignment.Start
        ) {
            // 说话人标签和时间（孩子的说话人标签在右，时间在左）
            if (isChild) {
                // 孩子的说话人标签在右侧
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The shown time is startTime plus the segment offset stMs, e.g. 1,000,000 +
                    // 2,500 gives 1,002,500 in the same units.
                    Text(
                        text = DateFormatter.formatTimeOfDay(detail.startTime + detail.stMs),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = detail.speakerLabel,
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
            } else {
                // 成员的时间在右侧（说话人标签在左）
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = detail.speakerLabel,
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = DateFormatter.formatTimeOfDay(detail.startTime + detail.stMs),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(4.dp))
            
            Row(
                horizontalArrangement = if (isChild) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 孩子发言时，在气泡左侧显示扬声器波形（从右到左）
                if (isChild) {
                    CustomLottieView(
                        assetPath = "volume_playing",
                        modifier = androidx.compose.ui.Modifier
                            .size(16.dp)
                            .rotate(180f)
                            .graphicsLayer {
                                // Alpha 0 hides the icon but still reserves its 16 dp slot, so the
                                // bubble does not shift sideways when playback starts or stops.
                                alpha = if (isPlaying) 1f else 0f
                            },
                        isPlaying = isPlaying,
                        tintColor = Color(0xFFFEAE4F)  // 与背景色一样的橘色
                    )
                    
                    Spacer(modifier = Modifier.width(6.dp))
                }
                
                // 气泡 - 显示displayText
                val backgroundColor = if (isChild) Color(0xFFFEAE4F) else Color.White
                // The same non-filling weight keeps a long bubble from taking the icon's slot; the
                // bubble wraps its text inside the remaining width.
                Surface(
                    modifier = Modifier.weight(1f, fill = false),
                    shape = RoundedCornerShape(12.dp),
                    color = backgroundColor,
                    shadowElevation = 2.dp,
                    onClick = {
                        handleBubbleTap(detail, onBubbleTap)
                    }
                ) {
                    Text(
                        text = detail.displayText,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (isChild) Color.White else Color(0xFF212121),
                        fontSize = 14.sp
                    )
                }
                
                // 成员发言时，在气泡右侧显示扬声器波形（从左到右）
                if (!isChild) {
                    Spacer(modifier = Modifier.width(6.dp))
                    CustomLottieView(
                        assetPath = "volume_playing",
                        modifier = androidx.compose.ui.Modifier
                            .size(16.dp)
                            .graphicsLayer {
                                // Hidden by alpha rather than left out, for the same reason as the
                                // child-side icon: the bubble keeps its position across play state
                                // changes.
                                alpha = if (isPlaying) 1f else 0f
                            },
                        isPlaying = isPlaying,
                        tintColor = Color(0xFFFEAE4F)  // 与背景色一样的橘色
                    )
                }
            }
        }
        
        // 孩子发言时，在右侧显示头像
        if (isChild) {
            Spacer(modifier = Modifier.width(8.dp))
            FamilyMemberAvatarView(
                speaker = detail.speaker,
                size = 32.dp
            )
        }
    }
}

/**
 * 气泡点击处理：打印日志后回调
 */
private fun handleBubbleTap(
    item: ASRResult,
    onTap: () -> Unit
) {
    AppLogger.d("对话气泡点击: speaker=${item.speaker}, st=${item.stMs}", LogCategory.AUDIO)
    // The log is written before the callback, so a tap is recorded even if the callback throws.
    onTap()
}
