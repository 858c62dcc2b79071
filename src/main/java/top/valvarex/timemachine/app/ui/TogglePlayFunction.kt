package top.valvarex.timemachine.app.ui

// 创建 togglePlay 函数
internal fun createTogglePlayFunction(viewModel: AudioDetailViewModel): () -> Unit = { viewModel.togglePlayback() }
