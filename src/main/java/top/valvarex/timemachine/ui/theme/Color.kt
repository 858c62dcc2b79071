package top.valvarex.timemachine.ui.theme

import androidx.compose.ui.graphics.Color

/** 对话行高亮用的黄色（RecordCardBackContent） */
val LineYellow = Color(0xFFFFD37A)
