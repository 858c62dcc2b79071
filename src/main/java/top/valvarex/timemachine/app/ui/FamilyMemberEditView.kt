package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.FamilyMemberManager

/** 可选的家庭角色 */
private val memberRoles = listOf("爸爸", "妈妈", "儿子", "女儿", "爷爷", "奶奶", "外公", "外婆", "保姆")

/**
 * 添加（member 为 null）或编辑家庭成员；保存成功后调用 onSaved
 */
@Composable
fun FamilyMemberEditView(
    member: FamilyMember?,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    val context = LocalContext.current
    // The manager is fetched once when the view enters composition, not on each recomposition.
    val manager = remember { FamilyMemberManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    // This may be null. DialogActionButton receives it together with onBack.
    val backAction = backGestureLocal.current
    val isEdit = member != null

    val submitting = remember { mutableStateOf(false) }
    // A new member starts with an empty role, which keeps the confirm button disabled until a role
    // is typed or picked.
    val role = remember { mutableStateOf(member?.role ?: "") }
    val nickname = remember { mutableStateOf(member?.nickname ?: "") }
    // A stored birthday in any format other than yyyy-MM-dd starts as null here, as if none were
    // set.
    val birthdayDate = remember { mutableStateOf(parseIsoDate(member?.birthday)) }
    // The introduction; saveMember sends it as the member's tag.
    val introductionText = remember { mutableStateOf(member?.introduction ?: "") }
    // This starts empty even when editing. The member's attention text lives in tagsText, and
    // saveMember receives both.
    val attentionTags = remember { mutableStateOf(emptyList<String>()) }
    val tagsText = remember { mutableStateOf(member?.attention ?: "") }
    // Voice prints are recorded elsewhere; the edit keeps the member's own.
    val voicePrint1 = remember { mutableStateOf(member?.voicePrint1) }
    val voicePrint2 = remember { mutableStateOf(member?.voicePrint2) }
    val voicePrint3 = remember { mutableStateOf(member?.voicePrint3) }
    // Features are held as strings. A missing member or feature list gives an empty list.
    val voiceFeatures = remember { mutableStateOf(member?.voiceFeatures?.map { it.toString() } ?: emptyList()) }
    val roleMenuOpen = remember { mutableStateOf(false) }
    val birthdayPickerOpen = remember { mutableStateOf(false) }

    // This runs in the composition's scope, so leaving the screen cancels a save still in flight.
    val save: () -> Unit = {
        scope.launch {
            saveMember(
                member, manager, isEdit, context, onSaved, submitting, attentionTags, tagsText, birthdayDate,
                voiceFeatures, voicePrint1, voicePrint2, voicePrint3, introductionText, nickname, role
            )
        }
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = if (isEdit) "编辑成员" else "添加成员",
                navigationIcon = { DialogActionButton(backAction, onBack).RenderContent() }
            )
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color(0xFFF2F2F7))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The Box anchors the dropdown to the role field.
            Box {
                // The role is free text. The menu only fills the field, so any role can be typed.
                OutlinedTextField(
                    value = role.value,
                    onValueChange = { role.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("角色") },
                    placeholder = AddMemberLambdas.inputHintText,
                    trailingIcon = {
                        IconButton(onClick = { roleMenuOpen.value = true }, content = AddMemberLambdas.roleDropdownIcon)
                    },
                    singleLine = true
                )
                DropdownMenu(expanded = roleMenuOpen.value, onDismissRequest = { roleMenuOpen.value = false }) {
                    for (option in memberRoles) {
                        // The check mark shows only on an exact match, so a typed role with extra
                        // spaces marks no option.
                        DropdownMenuItem(
                            text = { RoleChipLabel(option).RenderLabel() },
                            onClick = {
                                role.value = option
                                roleMenuOpen.value = false
                            },
                            leadingIcon = if (option == role.value) AddMemberLambdas.selectedCheckIcon else null
                        )
                    }
                }
            }
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称") },
                placeholder = AddMemberLambdas.optionalHintText,
                singleLine = true
            )
            OutlinedButton(onClick = { birthdayPickerOpen.value = true }, modifier = Modifier.fillMaxWidth()) {
                with(BirthdayButtonContent(birthdayDate.value)) { RenderContent() }
            }
            if (birthdayPickerOpen.value) {
                // The sheet opens on the current birthday, or on today when none is set.
                WheelDatePickerBottomSheet(
                    dateMillis = birthdayDate.value?.time ?: System.currentTimeMillis(),
                    onDateSelected = { millis ->
                        birthdayDate.value = Date(millis)
                        birthdayPickerOpen.value = false
                    },
                    onDismiss = { birthdayPickerOpen.value = false }
                )
            }
            // This field is not single-line, so the introduction may span several lines.
            OutlinedTextField(
                value = introductionText.value,
                onValueChange = { introductionText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("介绍") },
                placeholder = AddMemberLambdas.optionalHintText
            )
            OutlinedTextField(
                value = tagsText.value,
                onValueChange = { tagsText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("关注点") },
                placeholder = AddMemberLambdas.exampleHintText
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack, enabled = !submitting.value, content = AddMemberLambdas.cancelTextButtonColored)
                // While saving, a spinner takes the confirm button's place, so save cannot be
                // tapped twice.
                if (submitting.value) {
                    CircularProgressIndicator(modifier = Modifier.padding(horizontal = 16.dp).size(24.dp))
                } else {
                    // A member needs a role; everything else may stay empty.
                    TextButton(onClick = save, enabled = role.value.isNotBlank(), content = AddMemberLambdas.confirmTextButton)
                }
            }
        }
    }
}

/** "yyyy-MM-dd" 的日期，格式不对时为 null */
private fun parseIsoDate(text: String?): Date? {
    // Null, empty and whitespace-only text all mean no birthday.
    if (text.isNullOrBlank()) return null
    return try {
        // Strict parsing rejects impossible dates such as "2023-02-30". Text after a valid date is
        // still ignored, so "2023-01-05x" is accepted.
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { isLenient = false }.parse(text.trim())
    } catch (e: Exception) {
        null
    }
}
