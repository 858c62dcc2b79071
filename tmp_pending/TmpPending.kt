// TEMPORARY: stands for names other branches bring (detail: showAudioDetail; rec: ShareManager). Not committed.
package top.valvarex.timemachine.app.ui
import androidx.compose.runtime.Composable
import top.valvarex.timemachine.app.model.ASRClassify
@Composable fun showAudioDetail(data: ASRClassify, onBack: () -> Unit) {}
