package top.valvarex.timemachine.app.ui

// 创建 fastForward 函数
internal fun createFastForwardFunction(viewModel: AudioDetailViewModel): () -> kotlin.Unit = { viewModel.fastForward() }
