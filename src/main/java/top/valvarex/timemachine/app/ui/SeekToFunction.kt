package top.valvarex.timemachine.app.ui

// 创建 seekTo 引用
internal fun createSeekToFunction(viewModel: AudioDetailViewModel): (Double) -> Unit = { targetSeconds: Double -> viewModel.seekTo(targetSeconds) }
