package top.valvarex.timemachine.app.ui

// 创建 playNextSegment 函数
internal fun createPlayNextSegmentFunction(viewModel: AudioDetailViewModel): () -> Unit = { viewModel.selectNext() }
