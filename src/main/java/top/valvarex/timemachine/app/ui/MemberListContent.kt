/*
 * Lists family members as full-width buttons in a lazy column. Tapping one passes that member's
 * role label for the selected audio detail to updateRoleAsync, then clears the busy state to close
 * the picker.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.FamilyMember

internal class MemberListContent(
    private val membersState: State<List<FamilyMember>>,
    private val scope: CoroutineScope,
    private val classify: ASRClassify,
    private val context: Context,
    private val selectedState: MutableState<UIAudioDetail?>,
    private val editingState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
) {

    private fun LazyListScope.buildList() {
        val list = membersState.value
        // A null key means items are keyed by position.
        items(list.size, null) { index: Int ->
            val member = list[index]
            // On tap, the speaker label is role_nickname when the nickname is non-empty, otherwise
            // the role alone; for example, role A with nickname B gives A_B. The selected detail
            // must be non-null at tap time. The busy state is cleared as soon as updateRoleAsync
            // returns. The button text shows the nickname, or the role when the nickname is null
            // or empty.
            TextButton(
                onClick = {
                    val role = if (!member.nickname.isNullOrEmpty())
                        "${member.role}_${member.nickname}" else member.role
                    val detail = selectedState.value!!
                    updateRoleAsync(scope, classify, context, editingState, detail, role)
                    busyState.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    val label = member.nickname.takeUnless { it.isNullOrEmpty() } ?: member.role
                    Text(
                        text = label,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black,
                        textAlign = TextAlign.Start,
                    )
                },
            )
        }
    }

    @Composable
    fun drawContent() {
        LazyColumn(content = { buildList() })
    }
}
