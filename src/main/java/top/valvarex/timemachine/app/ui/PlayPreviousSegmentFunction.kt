package top.valvarex.timemachine.app.ui

// 创建 playPreviousSegment 函数
internal fun createPlayPreviousSegmentFunction(viewModel: AudioDetailViewModel): () -> Unit = { viewModel.selectPrevious() }
