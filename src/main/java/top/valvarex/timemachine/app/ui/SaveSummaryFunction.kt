package top.valvarex.timemachine.app.ui

// 创建 saveSummary 函数
internal fun createSaveSummaryFunction(viewModel: AudioDetailViewModel): (String) -> Unit = { summary: String -> 
    // 保存总结
    viewModel.saveSummary(summary)
}
