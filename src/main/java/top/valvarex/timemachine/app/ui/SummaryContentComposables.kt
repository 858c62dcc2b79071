/*
 * Renders the detail view of one ASRClassify record as a column of titled white cards: summary,
 * parent and child behaviour, keywords, sensitive periods and note. Summary, keywords and note are
 * edited through EditableTextField while their text lives in state held by SummaryContentView.
 * Each field reports focus transitions upward, and SectionTitle uses them to show a SaveButton
 * beside the focused field. A save starts when the field loses focus or gets the keyboard Done
 * action: EditableTextField calls onSave, and the parent compares the edited text with the item's
 * value before calling its own save callback. Behaviour and sensitive periods are shown read-only.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify

/**
 * 总结详情：总结、行为描述、关键词、敏感期与笔记。
 * 可编辑的部分在失去焦点或点击"保存"时，内容有变化才回调保存；点击空白处清除焦点。
 */
@Composable
fun SummaryContentView(
    item: ASRClassify,
    onSaveSummary: (String) -> Unit,
    onSaveKeywords: (String) -> Unit,
    onSaveNote: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    // Keyed on item.smr, so when the item's summary changes the state is rebuilt and any unsaved
    // local edit is replaced by the new value.
    var summaryText by remember(item.smr) {
        mutableStateOf(item.smr)
    }
    // A null note is edited and compared as "", so leaving an empty note untouched never triggers
    // onSaveNote.
    var noteText by remember(item.note) {
        mutableStateOf(item.note ?: "")
    }
    // Keywords are edited as one string joined with the full-width comma, e.g. ["a","b"] becomes
    // "a，b"; the keywords onSave check rebuilds the same string, so only a real text change
    // counts.
    var keywordsText by remember(item.keyWords) {
        mutableStateOf(item.keyWords?.joinToString("，") ?: "")
    }
    // These flags are not keyed on the item and change only through each field's onFocusChange,
    // which fires on real focus transitions.
    val summaryFocused = remember {
        mutableStateOf(false)
    }
    val keywordsFocused = remember {
        mutableStateOf(false)
    }
    val noteFocused = remember {
        mutableStateOf(false)
    }

    // The clickable has its own interaction source and no indication, so a tap on empty space
    // shows no ripple. Clearing focus there makes the focused field run its save check.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                focusManager.clearFocus()
            }
    ) {
        // The save button appears only while the summary field has focus; tapping it clears that
        // focus, and the field saves as it loses focus.
        SectionTitle(
            "总结",
            if (summaryFocused.value) {
                {
                    SaveButton(onClick = {
                        focusManager.clearFocus()
                    })
                }
            } else null
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // The onSave lambda reads summaryText and item.smr when focus is lost, so the latest
            // typed text is compared with the item this composition was built from.
            EditableTextField(
                text = summaryText,
                onTextChange = { summaryText = it },
                onSave = {
                    if (summaryText != item.smr) {
                        onSaveSummary(summaryText)
                    }
                },
                placeholder = "暂无总结内容",
                minLines = 1, // 至少一行
                onFocusChange = {
                    summaryFocused.value = it
                }
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        SectionTitle("行为描述")
        Card(
            modifier = Modifier
                .fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val prr = item.prr
                val crr = item.crr
                // Null and empty both count as missing. The placeholder appears only when both
                // sides are missing; otherwise each non-empty side gets its own line.
                if (prr.isNullOrEmpty() && crr.isNullOrEmpty()) {
                    Text(
                        text = "暂无行为描述",
                        color = Color.Gray,
                        fontSize = 15.sp,
                    )
                } else {
                    if (!prr.isNullOrEmpty()) {
                        Text(
                            text = buildAnnotatedString {
                                // Only the role label takes the orange span; the full-width colon
                                // and the text use the Text's black colour.
                                withStyle(SpanStyle(color = Color(0xFFFEAE4F))) {
                                    append("家长")
                                }
                                append("：" + prr)
                            },
                            color = Color.Black,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                    }
                    // Same layout as the parent line, with the child's label.
                    if (!crr.isNullOrEmpty()) {
                        Text(
                            text = buildAnnotatedString {
                                withStyle(SpanStyle(color = Color(0xFFFEAE4F))) {
                                    append("孩子")
                                }
                                append("：" + crr)
                            },
                            color = Color.Black,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        SectionTitle(
            "关键词",
            if (keywordsFocused.value) {
                {
                    SaveButton(onClick = {
                        focusManager.clearFocus()
                    })
                }
            } else null
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            EditableTextField(
                text = keywordsText,
                onTextChange = { keywordsText = it },
                onSave = {
                    val original = item.keyWords?.joinToString("，") ?: ""
                    if (keywordsText != original) {
                        onSaveKeywords(keywordsText)
                    }
                },
                placeholder = "暂无关键词（用逗号分隔）",
                minLines = 1,
                onFocusChange = {
                    keywordsFocused.value = it
                }
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        SectionTitle("敏感期")
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            // A non-empty list is joined with "、", e.g. ["x","y"] shows "x、y"; null or empty shows
            // the grey placeholder.
            val periods = item.sensitivePeriods
            Text(
                text = if (!periods.isNullOrEmpty()) periods.joinToString("、") else "暂无敏感期",
                modifier = Modifier.padding(16.dp),
                color = if (!periods.isNullOrEmpty()) Color.Black else Color.Gray,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
        Spacer(modifier = Modifier.height(16.dp))

        SectionTitle(
            "笔记",
            if (noteFocused.value) {
                {
                    SaveButton(onClick = {
                        focusManager.clearFocus()
                    })
                }
            } else null
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            EditableTextField(
                text = noteText,
                onTextChange = { noteText = it },
                onSave = {
                    if (noteText != (item.note ?: "")) {
                        onSaveNote(noteText)
                    }
                },
                placeholder = "暂无笔记",
                minLines = 5,
                onFocusChange = {
                    noteFocused.value = it
                }
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
    }
}

@Composable
fun SectionTitle(title: String, content: (@Composable () -> Unit)? = null) {
    // SpaceBetween keeps the title at the start and pushes the optional content to the far end of
    // the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // When content is null nothing is drawn; the callers above pass null whenever their field
        // is not focused.
        content?.invoke()
    }
}
/**
 * 保存按钮
 */
@Composable
fun SaveButton(onClick: () -> Unit) {
    // clickable is applied before padding, so the 4dp padding is part of the touch target.
    Text(
        "保存",
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * 可复用的编辑文本框组件
 * @param text 当前显示的文本
 * @param onTextChange 文本变化回调
 * @param onSave 保存回调
 * @param placeholder 占位文本
 * @param minLines 最小行数（默认1）
 * @param keyboardOptions 键盘选项
 * @param onFocusChange 焦点变化回调
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EditableTextField(
    text: String,
    onTextChange: (String) -> Unit,
    onSave: () -> Unit,
    placeholder: String,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onFocusChange: (Boolean) -> Unit = {}
) {
    // Holds the focus state from the previous callback, so each new FocusState can be compared
    // with it to find transitions.
    val focused = remember { mutableStateOf(false) }
    // The requester is attached to the padded Box, so bringIntoView asks an enclosing scrollable
    // to show the whole box and not only the text.
    val requester = remember { BringIntoViewRequester() }
    // bringIntoView suspends, so it needs a coroutine scope tied to this composable.
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .bringIntoViewRequester(requester)
    ) {
        // The placeholder is drawn first, so the BasicTextField lies over it. It hides as soon as
        // the field gains focus, even while the text is still empty.
        if (text.isEmpty() && !focused.value) {
            Text(
                text = placeholder,
                color = Color.Gray,
                fontSize = 15.sp,
            )
        }
        // The Done action calls onSave but keeps focus, so the later focus loss calls onSave
        // again; the parent's comparison decides whether anything is saved each time.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    if (focused.value != focusState.isFocused) {
                        // onFocusChanged can run without a focus change, for example when first
                        // attached unfocused; comparing with focused reports only real
                        // transitions.
                        onFocusChange(focusState.isFocused)
                    }
                    if (focusState.isFocused) {
                        // Runs on every focused callback, so the box is scrolled into view again
                        // whenever the field holds focus.
                        scope.launch { requester.bringIntoView() }
                    }
                    // A save happens only on a focused-to-unfocused transition, never on an
                    // unfocused callback that follows another unfocused one.
                    if (focused.value && !focusState.isFocused) {
                        onSave()
                    }
                    // This update must come after both checks. If it moved earlier, both
                    // comparisons would always see equal values, and neither onFocusChange nor
                    // onSave would ever fire.
                    focused.value = focusState.isFocused
                },
            textStyle = LocalTextStyle.current.copy(
                color = Color.Black,
                fontSize = 15.sp,
                lineHeight = 22.sp
            ),
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = { onSave() }),
            minLines = minLines
        )
    }
}
