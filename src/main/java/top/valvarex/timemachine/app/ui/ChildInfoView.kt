/*
 * Builds a Compose screen that walks through a fixed number of child-profile forms, one child at a
 * time. ChildInfoView owns the list of ChildInfo values and the current index. ChildInfoForm keeps
 * no state of its own and reports each edit as a changed copy, which the view stores by replacing
 * the whole list. Tapping the birthday row sets a flag that shows WheelDatePickerBottomSheet, and
 * a confirmed date is stored together with hasSelectedBirthday. The bottom buttons move the index,
 * leave through onBack at the first child, and at the last child pass the shared list state to
 * ChildInfoBackContent through the screen navigator.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.valvarex.timemachine.app.R

/**
 * Draws one circular avatar with its label. Colors and image depend only on whether the gender is
 * MALE or not. The button holds no state, so whether it looks selected comes entirely from the
 * caller.
 */
@Composable
fun GenderAvatarButton(
    gender: ChildInfo.Gender,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The fill is a gender-specific tint when selected and a neutral gray otherwise.
    val bg = if (selected) {
        if (gender == ChildInfo.Gender.MALE) Color(0xFFC9E7FF) else Color(0xFFF7D2D7)
    } else Color(0xFFF1F1F1)
    // An unselected avatar gets a transparent border of width zero, so only the selected one shows
    // an outline.
    val border = if (selected) {
        if (gender == ChildInfo.Gender.MALE) Color(0xFF0A81E3) else Color(0xFFF74F4F)
    } else Color.Transparent
    val borderWidth = if (selected) 3.dp else 0.dp

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // clip comes before clickable, background and border, so the press ripple, the fill and
        // the outline are all drawn inside the 76 dp circle.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .clickable(onClick = onClick)
                .background(bg)
                .border(borderWidth, border, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The image is smaller than the circle and scaled with Fit, which leaves a margin
            // inside the 3 dp selection border.
            Image(
                painter = painterResource(
                    if (gender == ChildInfo.Gender.MALE) R.drawable.avatar_boy else R.drawable.avatar_girl
                ),
                contentDescription = gender.label,
                modifier = Modifier.width(47.dp).height(51.dp),
                contentScale = ContentScale.Fit
            )
        }
        Text(gender.label, color = Color(0xFF212121), fontSize = 14.sp, fontWeight = FontWeight.Normal)
    }
}

/**
 * Shows a modal sheet with Cancel and OK around a wheel date picker. The wheel edits a local copy
 * of the date, and the caller only receives it through onDateSelected when OK is pressed. Cancel
 * or dismissing the sheet leaves the caller's date unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WheelDatePickerBottomSheet(
    dateMillis: Long,
    onDateSelected: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember has no key, so dateMillis is read only once, when the sheet enters composition.
    // Later changes to the parameter are ignored while the sheet stays open.
    var selectedDate by remember { mutableStateOf(dateMillis) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        dragHandle = null
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp, 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel calls the same onDismiss as a swipe or an outside tap, so every way of
                // closing without OK throws away the wheel selection.
                TextButton(onClick = onDismiss) { Text("Cancel") }
                Text("选择生日", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // OK reports the selection but does not close the sheet. The caller has to remove
                // it, as ChildInfoView does by clearing pickerOpen.
                TextButton(onClick = { onDateSelected(selectedDate) }) { Text("OK") }
            }
            HorizontalDivider(color = Color(0xFFE0E0E0))
            // Each wheel change updates only the local selectedDate. Nothing reaches the caller
            // until OK.
            WheelDatePicker(selectedDate) { selectedDate = it }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Form for a single ChildInfo. Every edit builds a copy with one field changed and passes it to
 * onChildInfoChange. What is shown only changes after the caller stores that copy and the form
 * recomposes with it.
 */
@Composable
fun ChildInfoForm(
    childInfo: ChildInfo,
    onChildInfoChange: (ChildInfo) -> Unit,
    onShowDatePicker: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp, 20.dp),
        verticalArrangement = Arrangement.spacedBy(21.dp)
    ) {
        // 宝宝昵称
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("宝宝昵称", color = Color(0xFF696969), fontSize = 16.sp)
            // The field is controlled: it shows childInfo.name, so typing only sticks if the
            // caller writes the copy back.
            BasicTextField(
                value = childInfo.name,
                onValueChange = { onChildInfoChange(childInfo.copy(name = it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .background(Color(0xFFF2F2F2), RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp),
                textStyle = TextStyle(color = Color.Black, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the name is empty. innerTextField is
                        // still drawn on top, so the cursor and input keep working.
                        if (childInfo.name.isEmpty()) {
                            Text("请输入宝宝昵称", color = Color.Gray)
                        }
                        innerTextField()
                    }
                }
            )
        }

        // 性别
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("性别", color = Color(0xFF696969), fontSize = 16.sp)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // Goes through every Gender constant in declaration order and puts a 50 dp gap
                // before each one except the first.
                ChildInfo.Gender.values().forEachIndexed { idx, g ->
                    if (idx > 0) Spacer(Modifier.width(50.dp))
                    GenderAvatarButton(
                        gender = g,
                        selected = childInfo.gender == g,
                        onClick = { onChildInfoChange(childInfo.copy(gender = g)) }
                    )
                }
            }
        }

        // 生日
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("生日", color = Color(0xFF696969), fontSize = 16.sp)
            // The whole row is the click target. It only asks the caller to open the picker; the
            // form never shows the sheet itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF2F2F2))
                    .clickable(onClick = onShowDatePicker)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (childInfo.hasSelectedBirthday) {
                        // SimpleDateFormat converts the millis using the device's default time
                        // zone and is rebuilt on each recomposition of this row.
                        SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
                            .format(Date(childInfo.birthday))
                    } else {
                        "请选择日期"
                    },
                    color = Color(0xFF878787),
                    fontSize = 12.sp
                )
                Icon(
                    imageVector = Icons.Default.DateRange,
                    contentDescription = "Calendar",
                    tint = Color(0xFFFFC078)
                )
            }
        }

        // 您眼中的宝宝
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("您眼中的宝宝", color = Color(0xFF696969), fontSize = 16.sp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(69.dp)
                    .background(Color(0xFFF2F2F2), RoundedCornerShape(8.dp))
                    .padding(12.dp)
            ) {
                // This field is not singleLine. It wraps inside the fixed 69 dp box.
                BasicTextField(
                    value = childInfo.description,
                    onValueChange = {
                        // line breaks are not accepted
                        if (!it.contains("\n")) {
                            onChildInfoChange(childInfo.copy(description = it))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    textStyle = TextStyle(color = Color(0xFF878787), fontSize = 12.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    decorationBox = { innerTextField ->
                        Box {
                            if (childInfo.description.isEmpty()) {
                                Text(
                                    "请简单描述一下您眼中的宝宝，比如性格、爱好等",
                                    color = Color(0xFF878787),
                                    fontSize = 12.sp
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("您比较重视的培养重点", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Medium)

            // Twelve fixed options, rebuilt on every composition. Chips are addressed by index
            // into this list, so reordering it changes which option each index means.
            val focusOptions = listOf(
                "情绪疏导", "社会交往", "分享",
                "逻辑思维", "语言表达",
                "创造力", "专注力",
                "独立性", "合作能力", "问题解决",
                "自信心", "学习兴趣"
            )

            // Adaptive makes as many columns of at least 80 dp as fit. Example: with 328 dp of
            // width and 8 dp spacing, (328 + 8) / (80 + 8) gives 3 columns, so twelve options fill
            // four rows. The grid sits inside the verticalScroll column of ChildInfoView, and a
            // lazy grid cannot be measured with unbounded height, so the 300 dp maximum is
            // required.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(80.dp),
                modifier = Modifier.heightIn(max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each cell builds a MemberChipItemContent from the full option list, the current
                // child and the change callback, then renders the chip for its own index.
                items(focusOptions.size) { index ->
                    with(MemberChipItemContent(focusOptions, childInfo, onChildInfoChange)) { renderMemberChip(index) }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("补充（用逗号分隔）", color = Color.Gray, fontSize = 14.sp)
                // The extra focus text is stored exactly as typed. Nothing here splits it on
                // commas.
                BasicTextField(
                    value = childInfo.focusExtra,
                    onValueChange = { onChildInfoChange(childInfo.copy(focusExtra = it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .border(1.dp, Color.LightGray, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            if (childInfo.focusExtra.isEmpty()) {
                                Text("例如：规则意识, 时间管理", color = Color.LightGray, fontSize = 14.sp)
                            }
                            innerTextField()
                        }
                    }
                )
            }
        }
    }
}

/**
 * Screen that collects data for childCount children in turn. Its state is the list of ChildInfo
 * values, the index of the child being edited and whether the date sheet is open. Edits from the
 * form and the sheet replace the list, and the bottom buttons move the index or leave the screen.
 */
@Composable
fun ChildInfoView(
    selfRole: String,
    otherMemberRoles: Set<String>,
    childCount: Int,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val navigator = LocalScreenNavigator.current
    val scope = rememberCoroutineScope()
    // A negative childCount is clamped to zero, which gives an empty list and the placeholder. The
    // MutableState object is kept as a value, not only delegated, so the same state can be handed
    // to ChildInfoBackContent on the last step.
    val childListState = remember { mutableStateOf(List(maxOf(0, childCount)) { ChildInfo() }) }
    // Reads and writes through this delegate go to childListState, so every replacement is visible
    // through the object passed onward.
    var childList by childListState
    // None of these remember calls has a key, so a new childCount during recomposition rebuilds
    // neither the list nor the index.
    var childIndex by remember { mutableStateOf(0) }
    var pickerOpen by remember { mutableStateOf(false) }
    val isSubmitting by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) {
                // tapping outside the inputs dismisses the keyboard
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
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
                    "宝宝信息",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // weight(1f) gives the scrolling area all the height left after the header and the
            // bottom bar, so the buttons stay at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // When the list is empty, as with childCount 0, this shows a placeholder instead
                // of indexing into the list.
                if (childIndex in childList.indices) {
                    ChildInfoForm(
                        childInfo = childList[childIndex],
                        onChildInfoChange = { updated ->
                            val list = childList.toMutableList()
                            list[childIndex] = updated
                            childList = list
                        },
                        onShowDatePicker = { pickerOpen = true }
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("暂无孩子信息", color = Color.Gray)
                    }
                }

                Spacer(Modifier.height(120.dp))
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding()
                    .height(84.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 23.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // At the first child, this leaves the screen through onBack. Otherwise it
                    // moves back one child. Only the index changes, so data already entered for
                    // later children stays in childList.
                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            if (childIndex == 0) {
                                onBack()
                            } else {
                                childIndex = childIndex - 1
                            }
                        },
                        modifier = Modifier.width(137.dp).height(44.dp),
                        enabled = !isSubmitting,
                        shape = RoundedCornerShape(33.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFFFEAE4F)
                        ),
                        border = BorderStroke(1.5.dp, Color(0xFFFEAE4F))
                    ) {
                        Text("上一步", fontSize = 16.sp)
                    }

                    // Example: with childCount 3, isLast is true at index 2. With an empty list,
                    // size - 1 is -1, so isLast is false, current is null and the forward button
                    // stays disabled.
                    val isLast = childIndex == childList.size - 1
                    val current = childList.getOrNull(childIndex)
                    // a child needs a nickname and a birthday before moving on
                    val canProceed = current != null && current.name.isNotBlank() && current.hasSelectedBirthday

                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            if (isLast) {
                                // On the last child, this gives the navigator a lambda that
                                // renders ChildInfoBackContent with the roles and the shared
                                // childListState, passing on the argument the navigator supplies.
                                navigator {
                                    ChildInfoBackContent(selfRole, otherMemberRoles, childListState).renderBackContent(it)
                                }
                            } else {
                                // Moving forward shows the next child's stored values, which are
                                // still blank on a first visit.
                                childIndex = childIndex + 1
                            }
                        },
                        modifier = Modifier.width(137.dp).height(44.dp),
                        enabled = !isSubmitting && canProceed,
                        shape = RoundedCornerShape(33.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFEAE4F),
                            contentColor = Color.White,
                            disabledContainerColor = Color(0xFFFEAE4F).copy(alpha = 0.6f),
                            disabledContentColor = Color.White.copy(alpha = 0.6f)
                        )
                    ) {
                        Text(
                            if (isLast) "下一步" else "下一个孩子",
                            fontSize = 16.sp
                        )
                    }
                }
            }
        }

        // The sheet is composed only while pickerOpen is true. Closing it drops its remembered
        // selection, and the next opening seeds it again from the current child.
        if (pickerOpen) {
            // The wheel starts at the stored birthday once one has been picked, and at the current
            // time before that.
            val currentChild = childList[childIndex]
            WheelDatePickerBottomSheet(
                dateMillis = if (currentChild.hasSelectedBirthday) currentChild.birthday else System.currentTimeMillis(),
                onDateSelected = { millis ->
                    val list = childList.toMutableList()
                    list[childIndex] = list[childIndex].copy(birthday = millis, hasSelectedBirthday = true)
                    childList = list
                    pickerOpen = false
                },
                onDismiss = { pickerOpen = false }
            )
        }
    }
}
