/*
 * Switches a username row between display and editing, driven by editingState. Entering edit mode
 * copies the loaded username into both nicknameState and nicknameDraftState, and typing then
 * changes only the draft. Keyboard Done and the save button both hand the draft and the current
 * nickname to submitUsername, with a completion lambda that leaves edit mode. The field is
 * attached to nicknameFocusRequester, but no focus request is made in this class. userInfoState is
 * only read here, so the shown name changes only when its owner updates it.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import top.valvarex.timemachine.app.ui.ProfileEditLambdas
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.UserInfo
import top.valvarex.timemachine.app.util.TokenManager
import top.valvarex.timemachine.app.util.ToastManager

/**
 * Username row: an editable field with a save button while editing, otherwise the name with an edit button.
 */
internal class ProfileFieldsContent(
    private val editingState: MutableState<Boolean>,
    private val nicknameFocusRequester: FocusRequester,
    private val tokenManager: TokenManager,
    private val context: Context,
    private val scope: CoroutineScope,
    private val softwareKeyboard: SoftwareKeyboardController?,
    private val nicknameDraftState: MutableState<String>,
    private val nicknameState: MutableState<String>,
    private val userInfoState: MutableState<UserInfo?>
) {
    @Composable
    fun renderFields() {
        // Each change of editingState recomposes this function and swaps the two rows.
        if (editingState.value) {
            // Editing mode: show input field and save button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field edits the draft held in nicknameDraftState. nicknameState receives the
                // draft only when the trailing lambda runs, which also leaves editing mode.
                TextField(
                    value = nicknameDraftState.value,
                    onValueChange = { nicknameDraftState.value = it },
                    modifier = Modifier.weight(1f).focusRequester(nicknameFocusRequester),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            submitUsername(
                                nicknameDraftState.value, nicknameState.value, tokenManager, context, scope, softwareKeyboard
                            ) {
                                // The lambda reads nicknameDraftState when it runs, not when it
                                // was created, so it commits whatever the draft holds at that
                                // moment.
                                editingState.value = false
                                nicknameState.value = nicknameDraftState.value
                            }
                        }
                    ),
                    singleLine = true
                )
                // The button repeats the keyboard Done action through submitUsername. It is
                // disabled while the draft is blank after trimming, for example "  ".
                Button(
                    onClick = {
                        submitUsername(
                            nicknameDraftState.value, nicknameState.value, tokenManager, context, scope, softwareKeyboard
                        ) {
                            // This completion must match the Done path so both leave edit mode the
                            // same way. Only the button has the blank gate, so Done passes even a
                            // blank draft on to submitUsername.
                            editingState.value = false
                            nicknameState.value = nicknameDraftState.value
                        }
                    },
                    enabled = nicknameDraftState.value.trim().isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEAE4F)),
                    content = ProfileEditLambdas.saveButton
                )
            }
        } else {
            // Display mode: show username text and edit button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text comes from userInfoState, not nicknameState, so a saved draft shows
                // here only after userInfoState is updated. It shows empty text while user info is
                // null.
                Text(
                    text = userInfoState.value?.username ?: "",
                    modifier = Modifier.padding(end = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(
                    onClick = {
                        val currentUser = userInfoState.value
                        if (currentUser != null) {
                            // Seeding both states with the saved name, for example "alice", makes
                            // the draft start from it and discards any earlier unsaved draft.
                            nicknameState.value = currentUser.username
                            nicknameDraftState.value = currentUser.username
                            editingState.value = true
                        } else {
                            // Without user info there is no name to seed, so edit mode stays off
                            // and a warning toast is shown instead.
                            ToastManager.showWarning(context, "用户信息加载中，请稍后再试")
                        }
                    },
                    content = ProfileEditLambdas.editButton
                )
            }
        }
    }
}
