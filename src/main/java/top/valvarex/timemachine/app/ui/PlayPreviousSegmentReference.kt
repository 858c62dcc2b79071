package top.valvarex.timemachine.app.ui

// 创建 playPreviousSegment 引用
internal fun createPlayPreviousSegmentReference(viewModel: AudioDetailViewModel): () -> Unit = { viewModel.selectPrevious() }
