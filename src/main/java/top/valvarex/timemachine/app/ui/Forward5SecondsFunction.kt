package top.valvarex.timemachine.app.ui

// 创建 forward5Seconds 函数
internal fun createForward5SecondsFunction(viewModel: AudioDetailViewModel): () -> kotlin.Unit = { viewModel.forward5Seconds() }
