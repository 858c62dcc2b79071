/*
 * Shows one ASRClassify item's audio detail by getting a ViewModel tied to that item and passing
 * it, with the back callback, to AudioDetailView.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import top.valvarex.timemachine.app.model.ASRClassify

@Composable
fun showAudioDetail(item: ASRClassify, onBack: () -> Unit) {
    val context = LocalContext.current
    // The factory runs only when no ViewModel exists under this key, so keying by id stops one
    // built for another item being reused.
    val key = "AudioDetail_${item.id}"
    val viewModel = viewModel<AudioDetailViewModel>(
        key = key,
        factory = AudioDetailViewModelFactory(context, item)
    )
    
    AudioDetailView(
        viewModel = viewModel,
        onBack = onBack
    )
}
