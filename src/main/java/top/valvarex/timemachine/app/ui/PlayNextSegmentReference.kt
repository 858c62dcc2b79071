package top.valvarex.timemachine.app.ui

// 创建 playNextSegment 引用
internal fun createPlayNextSegmentReference(viewModel: AudioDetailViewModel): () -> Unit = { viewModel.selectNext() }
