package top.valvarex.timemachine.app.ui

// 创建 saveNote 函数
internal fun createSaveNoteFunction(viewModel: AudioDetailViewModel): (String) -> Unit = { note: String -> 
    viewModel.saveNote(note)
}
