package top.valvarex.timemachine.app.ui

// 创建 fastRewind 函数
internal fun createFastRewindFunction(viewModel: AudioDetailViewModel): () -> kotlin.Unit = { viewModel.fastRewind() }
