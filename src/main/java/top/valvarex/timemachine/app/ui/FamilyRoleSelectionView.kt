/*
 * Renders a family-information form where the user picks whether they are the baby's mother or
 * father, how many children they have (a preset of 1 to 3 or a typed number), and which other
 * people live in the home, with a dialog for adding custom members. All form state lives in
 * remembered MutableState holders inside FamilyRoleSelectionView. The child composables hold no
 * state: they report clicks through lambdas to private helpers, which write those holders and so
 * trigger recomposition. The member options are recomputed whenever the role or the custom list
 * changes; the first four go in a fixed row, and the rest, followed by an add button, go in a
 * LazyRow filled by buildMemberRow. The bottom button calls submitSelection, which checks the role
 * and the count, clears the FamilyMemberManager cache and hands the navigator a composable factory
 * for ChildInfoView.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager

@Composable
fun FamilyRoleSelectionView(onComplete: (String, Set<String>, Int) -> Unit = { _, _, _ -> }) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val navigator = LocalScreenNavigator.current
    // childCount holds the chosen preset or the last positive number parsed from the custom field,
    // while customCount keeps the raw typed text; at submit, non-empty custom text takes
    // precedence over childCount.
    val childCount = remember { mutableStateOf(1) }
    // Starts on the first entry of roles, so a role is selected from the first frame, and
    // selectRoleAction only ever writes values taken from roles.
    val selectedRole = remember { mutableStateOf("妈妈") }
    // May still contain the current role's name if it was ticked before the user switched to that
    // role; submitSelection subtracts the role when building the next screen.
    val selectedMembers = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Only the add dialog appends to this list, and it skips a name already present, so entries
    // stay unique.
    val customMembers = remember { mutableStateOf<List<String>>(emptyList()) }
    val showAddDialog = remember { mutableStateOf(false) }
    val newMemberName = remember { mutableStateOf("") }
    val customCount = remember { mutableStateOf("") }
    val roles = listOf("妈妈", "爸爸")
    val defaultMembers = listOf("爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "保姆")

    // 默认成员去掉当前角色，再追加自定义成员
    val memberOptions = remember(selectedRole.value, customMembers.value) {
        val list = defaultMembers.filter { it != selectedRole.value }.toMutableList()
        for (member in customMembers.value) {
            if (!list.contains(member)) {
                list.add(member)
            }
        }
        list
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        FamilyMemberManager.getInstance(context).clearCache()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) {
                detectTapGestures(onTap = { keyboardController?.hide() })
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(44.dp)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "家庭信息",
                    color = Color(0xFF212121),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // weight(1f) gives the scrolling area only the height left after the header and the
            // bottom bar, so the next-step button stays pinned while the content scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 20.dp)
            ) {
                Spacer(modifier = Modifier.height(20.dp))

                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Text(
                        text = "您是宝宝的",
                        color = Color(0xFF696969),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The spacer goes only before the second and later avatars, so the gap
                        // appears between them and not at the edges.
                        roles.forEachIndexed { index, role ->
                            if (index > 0) {
                                Spacer(modifier = Modifier.width(50.dp))
                            }
                            RoleAvatarButton(
                                role = role,
                                selected = selectedRole.value == role,
                                onClick = { selectRoleAction(role, selectedRole) }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(40.dp))

                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Text(
                        text = "您家有几个宝宝",
                        color = Color(0xFF696969),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                        for (count in listOf(1, 2, 3)) {
                            ChildCountButton(
                                count = count,
                                selected = childCount.value == count && customCount.value.isEmpty(),
                                onClick = { resetChildCountAction(count, childCount, customCount) }
                            )
                        }
                        CustomChildCountInput(
                            text = customCount.value,
                            selected = customCount.value.isNotEmpty(),
                            onTextChange = { onCustomCountChange(childCount, customCount, it) }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(40.dp))

                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Text(
                        text = "除您和宝宝外，平时家里还有",
                        color = Color(0xFF696969),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                            // Only the first four options go in this fixed row; buildMemberRow
                            // takes the rest from index 4 onward.
                            for (member in memberOptions.take(4)) {
                                FamilyMemberButton(
                                    role = member,
                                    selected = selectedMembers.value.contains(member),
                                    onClick = { toggleMemberAction(member, selectedMembers) }
                                )
                            }
                            // 不足四个时用空位补齐
                            repeat(maxOf(0, 4 - minOf(memberOptions.size, 4))) {
                                Spacer(modifier = Modifier.size(76.dp, 39.dp))
                            }
                        }
                        LazyRow(
                            contentPadding = PaddingValues(end = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(13.dp)
                        ) {
                            // The LazyRow's own LazyListScope is passed in so the helper can add
                            // items to this row.
                            buildMemberRow(memberOptions, selectedMembers, showAddDialog, this)
                        }
                    }
                }

                // Extra space at the bottom lets the last row scroll clear of the pinned button
                // bar.
                Spacer(modifier = Modifier.height(120.dp))
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding()
                    .height(84.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Button(
                    onClick = {
                        submitSelection(context, navigator, selectedRole, customCount, childCount, selectedMembers)
                    },
                    modifier = Modifier
                        .width(191.dp)
                        .height(44.dp),
                    shape = RoundedCornerShape(33.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFEAE4F),
                        contentColor = Color.White
                    ),
                    content = FamilyRoleSelectionLambdas.nextStepButtonText
                )
            }
        }
    }

    // The flag is set by the add button at the end of the LazyRow and cleared by confirm, cancel
    // or dismiss.
    if (showAddDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = newMemberName.value.trim()
                    if (name.isNotEmpty()) {
                        // The list is de-duplicated, but the name is added to the selected set
                        // either way, so re-entering an existing custom name re-ticks it.
                        if (!customMembers.value.contains(name)) {
                            customMembers.value = customMembers.value + name
                        }
                        selectedMembers.value = selectedMembers.value + name
                        newMemberName.value = ""
                        ToastManager.showSuccess(context, "已添加 $name")
                    }
                    showAddDialog.value = false
                }, content = FamilyRoleSelectionLambdas.confirmButtonText)
            },
            dismissButton = {
                TextButton(onClick = {
                    newMemberName.value = ""
                    showAddDialog.value = false
                }, content = FamilyRoleSelectionLambdas.cancelButtonText)
            },
            title = { Text(text = "添加家庭成员") },
            text = {
                OutlinedTextField(
                    value = newMemberName.value,
                    onValueChange = { newMemberName.value = it },
                    label = FamilyRoleSelectionLambdas.memberNameLabel,
                    placeholder = FamilyRoleSelectionLambdas.memberNamePlaceholder,
                    singleLine = true
                )
            }
        )
    }
}

@Composable
fun RoleAvatarButton(role: String, selected: Boolean, onClick: () -> Unit) {
    // Colors, avatar and width depend only on whether the role equals the literal 妈妈, so any other
    // role string gets the father's look.
    val backgroundColor = if (selected) {
        Color(if (role == "妈妈") 0xFFF7D2D7 else 0xFFC9E7FF)
    } else {
        Color(0xFFCFCFCF)
    }
    val borderColor = if (selected) {
        Color(if (role == "妈妈") 0xFFF74F4F else 0xFF0A81E3)
    } else {
        Color.Transparent
    }
    val borderWidth = if (selected) 4.dp else 0.dp
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping before clickable keeps the touch ripple inside the circle, and the border is
        // drawn after the background so it sits on top of the fill.
        Box(
            modifier = Modifier
                .size(93.dp)
                .clip(CircleShape)
                .clickable(onClick = onClick)
                .background(backgroundColor)
                .border(borderWidth, borderColor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(if (role == "妈妈") R.drawable.avatar_mom else R.drawable.avatar_dad),
                contentDescription = role,
                modifier = Modifier
                    .width(if (role == "妈妈") 48.dp else 49.dp)
                    .height(70.dp),
                contentScale = ContentScale.Crop
            )
        }
        Text(text = role, color = Color(0xFF212121), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun AddMemberButton(onClick: () -> Unit) {
    // The 76 by 39 size matches the member buttons and the placeholder spacers, so the add button
    // lines up with them in the row.
    Box(
        modifier = Modifier
            .size(76.dp, 39.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(Color(0xFFF1F1F1))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add",
            modifier = Modifier.size(26.dp),
            tint = Color(0xFF1F1F1F)
        )
    }
}

// 宝宝个数按钮
@Composable
fun ChildCountButton(count: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(76.dp, 39.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(Color(if (selected) 0xFFFFD19A else 0xFFF1F1F1))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "${count}个", color = Color(0xFF212121), fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun CustomChildCountInput(
    text: String,
    selected: Boolean,
    onTextChange: (String) -> Unit
) {
    // 自定义宝宝个数输入框
    Box(
        modifier = Modifier
            .size(76.dp, 39.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(Color(if (selected) 0xFFFFD19A else 0xFFF1F1F1)),
        contentAlignment = Alignment.Center
    ) {
        // KeyboardType.Number only requests a numeric keyboard and does not filter the text, so
        // any characters can reach onCustomCountChange.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            textStyle = TextStyle(
                color = Color(0xFF212121),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    Text(
                        text = "请输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF212121).copy(alpha = 0.5f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
                innerTextField()
            }
        )
    }
}

@Composable
fun FamilyMemberButton(role: String, selected: Boolean, onClick: () -> Unit) {
    // 家庭关系按钮
    Box(
        modifier = Modifier
            .size(76.dp, 39.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(Color(if (selected) 0xFFFFD19A else 0xFFF1F1F1))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = role, color = Color(0xFF212121), fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

private fun selectRoleAction(
    role: String,
    selectedRole: MutableState<String>
) {
    // 角色选择按钮
    selectedRole.value = role
}

private fun resetChildCountAction(
    count: Int,
    childCount: MutableState<Int>,
    customCount: MutableState<String>
) {
    // Clearing customCount makes the preset count win at submit and removes the highlight from the
    // custom field.
    childCount.value = count
    customCount.value = ""
}

private fun onCustomCountChange(
    childCount: MutableState<Int>,
    customCount: MutableState<String>,
    newValue: String
) {
    // The raw text is always kept, but childCount changes only on a positive integer. Example:
    // typing 5 sets childCount to 5; deleting the text then leaves childCount at 5 with no preset
    // highlighted, and submit uses 5. Typing abc leaves childCount unchanged, but submit parses
    // the text to 0 and rejects it.
    customCount.value = newValue
    if (newValue.isNotEmpty()) {
        val parsed = newValue.toIntOrNull()
        if (parsed != null && parsed > 0) {
            childCount.value = parsed
        }
    }
}

private fun toggleMemberAction(
    member: String,
    selectedMembers: MutableState<Set<String>>
) {
    // A new set is built rather than changing the current one, so the state receives an unequal
    // value and the write triggers recomposition.
    val updated = selectedMembers.value.toMutableSet()
    if (updated.contains(member)) updated.remove(member) else updated.add(member)
    selectedMembers.value = updated
}

// 前四个成员之后的成员放在横向列表中，末尾是添加按钮
private fun buildMemberRow(
    memberList: List<String>,
    selectedMembers: MutableState<Set<String>>,
    showAddDialog: MutableState<Boolean>,
    scope: LazyListScope
) {
    // Items have no keys, and the index parameter is ignored.
    scope.itemsIndexed(memberList.drop(4)) { _, member ->
        FamilyMemberButton(
            role = member,
            selected = selectedMembers.value.contains(member),
            onClick = RoleToggleAction(member, selectedMembers)
        )
    }
    // The add button is always the last item, so it appears even when there are no members beyond
    // the first four.
    scope.item {
        AddMemberButton(onClick = { showAddDialog.value = true })
    }
}

private fun submitSelection(
    context: Context,
    onFinish: (@Composable (onBack: () -> Unit) -> Unit) -> Unit,
    selectedRole: MutableState<String>,
    customCount: MutableState<String>,
    childCount: MutableState<Int>,
    selectedMembers: MutableState<Set<String>>
) {
    // Checks run in order, role then count; the first failure shows an error toast and returns
    // before clearing the cache or navigating.
    val finalRole = selectedRole.value
    if (finalRole.isEmpty()) {
        ToastManager.showError(context, "请选择您是宝宝的爸爸还是妈妈")
        return
    }

    // Examples: empty custom text with childCount 2 gives 2; custom text 12 gives 12; custom text
    // 0 or abc gives 0, which the next check rejects.
    val finalCount = if (customCount.value.isEmpty()) {
        childCount.value
    } else {
        customCount.value.toIntOrNull() ?: 0
    }
    if (finalCount <= 0) {
        ToastManager.showError(context, "请至少选择一个宝宝")
        return
    }

    // The cache is cleared here, after both checks pass, and again when this screen first appears.
    FamilyMemberManager.getInstance(context).clearCache()
    // onFinish gets a composable factory and supplies onBack when it renders ChildInfoView
    // with the role, the selected members other than the role and the final count. A member
    // ticked before the same role was taken as own role is hidden, not unticked.
    onFinish { onBack ->
        ChildInfoView(
            selectedRole.value,
            selectedMembers.value - selectedRole.value,
            finalCount,
            onBack
        )
    }
}
