package top.valvarex.timemachine.app.ui

// 创建 resetPlaybackSpeed 函数
internal fun createResetPlaybackSpeedFunction(viewModel: AudioDetailViewModel): () -> kotlin.Unit = { viewModel.resetPlaybackSpeed() }
