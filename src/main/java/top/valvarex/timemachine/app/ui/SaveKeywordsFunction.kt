package top.valvarex.timemachine.app.ui

// 创建 saveKeywords 函数
internal fun createSaveKeywordsFunction(viewModel: AudioDetailViewModel): (String) -> Unit = { keywords: String -> viewModel.updateKeywords(keywords) }
