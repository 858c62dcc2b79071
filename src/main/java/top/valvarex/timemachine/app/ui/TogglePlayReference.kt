package top.valvarex.timemachine.app.ui

// 创建 togglePlay 引用
internal fun createTogglePlayReference(viewModel: AudioDetailViewModel): () -> Unit = { viewModel.togglePlayback() }
