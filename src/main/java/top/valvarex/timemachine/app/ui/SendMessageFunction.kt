package top.valvarex.timemachine.app.ui

// 创建 sendMessage 函数
internal fun createSendMessageFunction(viewModel: AudioDetailViewModel): (String) -> Unit = { message: String -> 
    // 发送消息
    viewModel.sendMessage(message)
}
