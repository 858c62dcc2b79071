/*
 * Builds an AudioDetailViewModel for a ViewModelProvider and passes on the context, item, start
 * position and start and end indexes it was given, each number defaulting to 0.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import top.valvarex.timemachine.app.model.ASRClassify

// ---------------------- ViewModel 工厂 ----------------------
class AudioDetailViewModelFactory(
    private val context: Context,
    private val item: ASRClassify,
    private val startPosition: Long = 0L,
    private val startIndex: Int = 0,
    private val endIndex: Int = 0
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that AudioDetailViewModel can be assigned to gets a new instance, and any
        // other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(AudioDetailViewModel::class.java)) {
            return AudioDetailViewModel(context, item, startPosition, startIndex, endIndex) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
