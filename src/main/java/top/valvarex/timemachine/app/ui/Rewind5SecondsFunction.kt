package top.valvarex.timemachine.app.ui

// 创建 rewind5Seconds 函数
internal fun createRewind5SecondsFunction(viewModel: AudioDetailViewModel): () -> kotlin.Unit = { viewModel.rewind5Seconds() }
