/*
 * Compose section that switches between a read-only keyword summary and a multiline keyword
 * editor. The editor is shown while keywordPickerOpen is true. fillKeywordsFromUser seeds the list
 * and text from userInfo and opens it. Save and the keyboard's Done action both hide the keyboard
 * and pass the raw text and current list to onKeywordsSubmit, which closes the editor only through
 * its onSuccess callback. Cancel closes the editor and rebuilds the text from keywordList. The
 * caller owns every MutableState here, so each write recomposes this section and any other reader.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.UserInfo
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager

/**
 * The state is hoisted: keyword and user-info state arrives as MutableState parameters, so changes
 * survive this composable leaving composition.
 */
@Composable
internal fun ProfileEditContent(
    keyboardController: SoftwareKeyboardController?,
    tokenManager: TokenManager,
    context: Context,
    scope: CoroutineScope,
    keywordPickerOpen: MutableState<Boolean>,
    keywordsText: MutableState<String>,
    keywordList: MutableState<List<String>>,
    userInfo: MutableState<UserInfo?>
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (keywordPickerOpen.value) {
            // Read on each recomposition; each keystroke writes keywordsText, which recomposes
            // with the new text.
            val text = keywordsText.value
            // The Done action runs onImeAction, which is the same submit path as the Save button.
            OutlinedTextField(
                value = text,
                onValueChange = { keywordsText.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("关键词") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onImeAction(keyboardController, tokenManager, context, scope, keywordPickerOpen, keywordsText, keywordList) }),
                singleLine = false,
                maxLines = 5,
                minLines = 3,
                shape = RoundedCornerShape(8.dp),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { cancelKeywordEdit(keyboardController, keywordPickerOpen, keywordList, keywordsText) },
                ) { Text("取消") }
                // The weighted spacer takes the free width, pushing Cancel to the left edge and
                // Save to the right.
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = { saveKeywords(keyboardController, tokenManager, context, scope, keywordPickerOpen, keywordsText, keywordList) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEAE4F)),
                ) { Text("保存") }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An empty list shows a placeholder; ["a", "b"] is shown as "a, b".
                Text(
                    text = if (keywordList.value.isEmpty()) "暂无关键词" else keywordList.value.joinToString(", "),
                    modifier = Modifier.padding(end = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
                // In this section the editor opens only through this button, which needs userInfo
                // to be loaded first.
                TextButton(onClick = { fillKeywordsFromUser(context, userInfo, keywordList, keywordsText, keywordPickerOpen) }) { Text("从个人信息加载") }
            }
        }
    }
}

/**
 * Submits the unparsed text with the current list. keywordPickerOpen is cleared only if
 * onKeywordsSubmit calls onSuccess; otherwise the editor stays open with the typed text.
 */
private fun saveKeywords(
    keyboardController: SoftwareKeyboardController?,
    tokenManager: TokenManager,
    context: Context,
    scope: CoroutineScope,
    keywordPickerOpen: MutableState<Boolean>,
    keywordsText: MutableState<String>,
    keywordList: MutableState<List<String>>
) {
    keyboardController?.hide()
    onKeywordsSubmit(
        inputText = keywordsText.value,
        currentKeywords = keywordList.value,
        tokenManager = tokenManager,
        context = context,
        scope = scope,
        onSuccess = { closeKeywordPicker(keywordPickerOpen) }
    )
}

/**
 * Only clears the mode flag; keywordsText and keywordList stay as they are.
 */
private fun closeKeywordPicker(keywordPickerOpen: MutableState<Boolean>) {
    keywordPickerOpen.value = false
}

private fun fillKeywordsFromUser(
    context: Context,
    userInfo: MutableState<UserInfo?>,
    keywordList: MutableState<List<String>>,
    keywordsText: MutableState<String>,
    keywordPickerOpen: MutableState<Boolean>
) {
    // Copying into a local val lets the null check smart-cast, which a MutableState property read
    // does not allow.
    val u = userInfo.value
    if (u != null) {
        // Null keywords become an empty list, which replaces any earlier list.
        keywordList.value = u.keywords ?: emptyList()
        val str = keywordList.value.joinToString(", ")
        // A trailing separator is added so the user can type the next keyword at once. For
        // example, ["a", "b"] gives "a, b, ", and an empty list gives "" rather than ", ".
        keywordsText.value = if (str.isNotEmpty()) "$str, " else str
        keywordPickerOpen.value = true
    } else {
        // With no user info, the editor stays closed and the state is unchanged.
        ToastManager.showWarning(context, "用户信息加载中，请稍后再试")
    }
}

/**
 * Has the same effect as closeKeywordPicker; it is the onSuccess for the Done-key path.
 */
private fun closeKeywordPickerOnImeAction(keywordPickerOpen: MutableState<Boolean>) {
    keywordPickerOpen.value = false
}

private fun cancelKeywordEdit(
    keyboardController: SoftwareKeyboardController?,
    keywordPickerOpen: MutableState<Boolean>,
    keywordList: MutableState<List<String>>,
    keywordsText: MutableState<String>
) {
    keyboardController?.hide()
    keywordPickerOpen.value = false
    // Throws away typed edits by rebuilding the text from keywordList. Unlike
    // fillKeywordsFromUser, no trailing separator is added: ["a", "b"] gives "a, b".
    keywordsText.value = keywordList.value.joinToString(", ")
}

/**
 * Follows the same steps as saveKeywords and differs only in the onSuccess callback, which also
 * just closes the editor.
 */
private fun onImeAction(
    keyboardController: SoftwareKeyboardController?,
    tokenManager: TokenManager,
    context: Context,
    scope: CoroutineScope,
    keywordPickerOpen: MutableState<Boolean>,
    keywordsText: MutableState<String>,
    keywordList: MutableState<List<String>>
) {
    keyboardController?.hide()
    onKeywordsSubmit(
        inputText = keywordsText.value,
        currentKeywords = keywordList.value,
        tokenManager = tokenManager,
        context = context,
        scope = scope,
        onSuccess = { closeKeywordPickerOnImeAction(keywordPickerOpen) }
    )
}
