/*
 * Shows one recorded clip as a card that turns over between a front face and a transcript back
 * face, or as a plain text card when the record's fmt is "txt". RecordActivityCard owns the flip
 * state and the delete dialog, and it picks the face from the animated rotation angle. The faces
 * report gestures back through callbacks and RecordCardActions. The front face, the back face and
 * the preview each parse data.detail with parseAudioDetails and read the shared AudioPlayer
 * instance's flows to follow playback. Photos from the camera or gallery are copied into the cache
 * Photos folder by uploadImages and then handed on one file at a time.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import top.valvarex.timemachine.app.model.ASRClassify
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.util.AudioPlayer
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.parseAudioDetails
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.drawShareBottomSheet
import top.valvarex.timemachine.app.util.SmartImage
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.shareRecord
import kotlin.math.max
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * flipCount works as a counter from outside: the card turns only when it rises. playingIndex is
 * the transcript row highlighted on the back, and onPlayFromIndex receives the index of a row the
 * user taps there.
 */
@Suppress("AssignedValueIsNeverRead", "DuplicatedCode")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordActivityCard(
    data: ASRClassify,
    actions: RecordCardActions,
    isCurrentPage: Boolean,
    playingIndex: Int,
    flipCount: Int = 0,
    showDateTime: Boolean = false,
    onPlayFromIndex: (Int) -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context: Context = LocalContext.current
    // isFlip is only the target side. The side actually drawn follows the animated rotation, so it
    // can lag this flag by up to the 600 ms animation.
    var isFlip by remember { mutableStateOf(false) }
    // Starts equal to flipCount, so the first run of the effect below never flips the card.
    var lastFlipCount by remember { mutableIntStateOf(flipCount) }
    var showDialog by remember { mutableStateOf(false) }

    // Toggles the side only when flipCount moves forward on the current page and the record is not
    // "txt". Going from 2 to 3 flips the card, but going from 3 to 1 does not. lastFlipCount is
    // updated on every change, so only the latest step counts.
    LaunchedEffect(flipCount) {
        if ((flipCount > lastFlipCount) && isCurrentPage && !data.fmt.equals("txt", true)){
            isFlip = !isFlip
        }
        lastFlipCount = flipCount
    }

    // Keyed on data.id, so a card that is reused for another record starts face up again.
    LaunchedEffect(data.id) {
        isFlip = false
    }

    // Runs from 0 to 180 degrees in 600 ms, or back again. Easing makes the turn start fast and
    // settle slowly.
    val rotation by animateFloatAsState(
        targetValue = if (isFlip) 180f else 0f,
        animationSpec = tween(600, easing = LinearOutSlowInEasing), label = "Flip"
    )

    LaunchedEffect(data.id) {
        Log.d("RecordCard", "RecordActivityCard: id=${data.id}, type=${data.type}, fmt=${data.fmt}")
    }

    // The txt style gets an opaque fill and an orange border. Every other record gets a 60% white
    // fill and no border.
    Card(
        modifier = modifier.fillMaxWidth().fillMaxHeight().graphicsLayer { rotationY = rotation },
        shape = RoundedCornerShape(20.dp),
        colors = if(data.fmt.equals("txt", true)){ CardDefaults.cardColors(containerColor = Color(0xFFFFEBBD)) } else { CardDefaults.cardColors(
            containerColor = Color.White.copy(alpha = 0.6f)
        ) },
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = if (data.fmt.equals("txt", true)) BorderStroke(1.dp, Color(0xFFFEAE4F)) else null
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The face swaps when the angle passes 90 degrees, where the card is edge-on. With the
            // easing used, that happens before the midpoint of the 600 ms.
            if (rotation <= 90f) {
                if(data.fmt.equals("txt", true)){
                    // A long press on the txt card and on the front opens the same delete
                    // confirmation dialog.
                    RecordCardTxtContent(data = data, actions = actions , showDateTime, onTap = onTap, onLongPress={ showDialog = true })
                }
                else {
                    // The front can only ask for the back (isFlip = true), and the back can only
                    // ask for the front. showASR, taken from isCurrentPage, gates the spinning
                    // disk on the front.
                    RecordCardFrontContent(
                        data = data,
                        actions = actions,
                        showASR = isCurrentPage,
                        isTimeCollapsed = !showDateTime,
                        onTap = onTap,
                        onFlipClick = { isFlip = true },
                        onLongPress = { showDialog = true }
                    )
                }
            } else {
                // The back side is turned once more so that its content is not shown mirrored.
                Box(modifier = Modifier.fillMaxSize().graphicsLayer { rotationY = 180f }) {
                    // isExpanded is tied to isCurrentPage, so highlighting and auto-scroll happen
                    // only on the visible page.
                    RecordCardBackContent(
                        data = data,
                        isExpanded = isCurrentPage,
                        selectedLineIndex = playingIndex,
                        onPlayFromIndex = onPlayFromIndex,
                        onFlipClick = { isFlip = false }
                    )
                }
            }
        }
    }

    // onDelete runs only from the OK button. Cancel and outside dismissal just close the
    // dialog.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    actions.onDelete(context, data)
                }) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Confirm") },
            text = { Text("Are you sure?") }
        )
    }
}

/**
 * Back face: the parsed transcript shown as chat rows. While isExpanded is true, the row at
 * selectedLineIndex is highlighted and scrolled toward the middle. Tapping a row calls
 * onPlayFromIndex with its index; tapping anywhere else calls onFlipClick.
 */
@Composable
fun RecordCardBackContent(
    data: top.valvarex.timemachine.app.model.ASRClassify,
    isExpanded: Boolean,
    selectedLineIndex: Int,
    onPlayFromIndex: (Int) -> Unit,
    onFlipClick: () -> Unit  // 翻回正面
) {
    val context = LocalContext.current
    // Same player instance as the front face, so isPlaying below reflects whatever is playing, not
    // only this record.
    val audioPlayer = remember { AudioPlayer.getInstance(context) }
    var dialogueItems by remember { mutableStateOf<List<ASRResult>>(emptyList()) }
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // 加载对话详情
    LaunchedEffect(data) {
        // The list stays empty until this effect finishes, so a row index that arrives earlier
        // finds no items and causes no scroll.
        dialogueItems = data.parseAudioDetails()
        Log.d("RecordCard", "BackContent: id=${data.id}, detailsSize=${dialogueItems.size}")
    }

    // 列表高度，用于把选中行滚动到靠近中间的位置
    var listHeight by remember { mutableIntStateOf(0) }

    // Runs only when the index changes. It does nothing if the back is not expanded, if the index
    // is -1, or if the index is beyond the rows loaded so far.
    LaunchedEffect(selectedLineIndex) {
        if (isExpanded) {
            if (selectedLineIndex != -1 && selectedLineIndex < dialogueItems.size) {
                // A negative offset places the row below the list's top edge. For example, a
                // height of 800 px gives -(400 - 100) = -300, so the row starts 300 px down, just
                // above the middle. Before the first measurement the height is 0 and the row goes
                // to the top.
                val scrollOffset = if (listHeight > 0) -(listHeight / 2 - 100) else 0
                listState.animateScrollToItem(selectedLineIndex, scrollOffset)
            }
        }
    }

    // 点击任意位置翻回正面（无点击效果）
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { size -> listHeight = size.height }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onFlipClick() }
    ) {
        // Affects only the highlighted row's opacity: 1 while anything is playing, 0.9 otherwise.
        val isPlaying by audioPlayer.playingFlow.collectAsState()

        // 简易对话视图
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows whose speaker is exactly "god" put the avatar on the left; every other speaker
            // gets it on the right.
            itemsIndexed(dialogueItems) { index, item ->
                val isGod = item.speaker == "god"
                val isSelected = index == selectedLineIndex

                SelectionContainer {
                    // The row's own clickable takes its taps, so tapping a line plays from that
                    // line instead of flipping the card.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPlayFromIndex(index) },
                        verticalAlignment = Alignment.Top
                    ) {
                        if (isGod) {
                            // 上帝头像
                            Image(
                                painter = painterResource(android.R.drawable.ic_menu_agenda),
                                contentDescription = "上帝",
                                modifier = Modifier
                                    .size(44.dp)
                                    .padding(top = 2.dp, end = 8.dp)
                                    .clip(CircleShape)
                            )
                        }

                        // weight(1f) lets the bubble take the width left over beside the 44 dp
                        // avatar.
                        Box(modifier = Modifier.weight(1f)) {
                            // The strong highlight needs both the index match and isExpanded.
                            // Without both, every row uses 0.3 alpha.
                            androidx.compose.material3.Surface(
                                color = if (isSelected && isExpanded) {
                                    // 选中状态，播放中时完全不透明
                                    val selectedAlpha = if (isPlaying) 1f else 0.9f
                                    if (isGod)
                                        androidx.compose.ui.graphics.Color.LightGray.copy(alpha = selectedAlpha)
                                    else
                                        top.valvarex.timemachine.ui.theme.LineYellow.copy(alpha = selectedAlpha)
                                } else {
                                    // 未选中状态，半透明
                                    if (isGod)
                                        androidx.compose.ui.graphics.Color.LightGray.copy(alpha = 0.3f)
                                    else
                                        top.valvarex.timemachine.ui.theme.LineYellow.copy(alpha = 0.3f)
                                },
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                androidx.compose.foundation.layout.Column(
                                    modifier = Modifier
                                        .padding(horizontal = 12.dp, vertical = 10.dp)
                                        .fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    androidx.compose.material3.Text(
                                        text = item.text,
                                        fontSize = 15.sp,
                                        color = androidx.compose.ui.graphics.Color.Black,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }

                        if (!isGod) {
                            Image(
                                painter = painterResource(android.R.drawable.ic_menu_agenda),
                                contentDescription = "我",
                                modifier = Modifier
                                    .size(44.dp)
                                    .padding(top = 2.dp, start = 8.dp)
                                    .clip(CircleShape)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Front face of a record card: the cover disk, the scene text, the speaker avatars
 * and the favourite / share controls. Tapping the disk opens a sheet for adding photos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordCardFrontContent(
    data: ASRClassify,
    actions: RecordCardActions,
    showASR: Boolean,
    isTimeCollapsed: Boolean = false,
    onTap: () -> Unit,
    onFlipClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { AudioPlayer.getInstance(context) }
    val isPlaying by player.playingFlow.collectAsState()
    val currentPlayingId by player.currentItemIdFlow.collectAsState()
    // These flags link the photo sheet, the launchers and the cover overlay. isUploading is
    // switched by uploadImages through its setUploading callback.
    var showPhotoSheet by remember { mutableStateOf(false) }
    var showShareDialog by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    var isUploading by remember { mutableStateOf(false) }
    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }

    // A record holds at most four photos
    val remainingSlots = max(0, 4 - (data.image?.size ?: 0))

    // Second step of the camera flow: the camera writes into pendingPhotoUri, and on success that
    // single file is uploaded. The pending Uri is cleared whether or not the shot succeeded.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingPhotoUri
        if (success && uri != null) {
            uploadImages(context, listOf(uri), data, actions, scope) { isUploading = it }
        }
        pendingPhotoUri = null
    }

    // First step of the camera flow: the Uri is created and stored only after the CAMERA
    // permission is granted. A denial ends the flow with no message.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val uri = createPhotoUri(context)
            pendingPhotoUri = uri
            takePictureLauncher.launch(uri)
        }
    }

    // The gallery result arrives after later compositions, so the callback reads the slot count
    // and the record through these states and gets the values current at that moment.
    val latestRemainingSlots by rememberUpdatedState(remainingSlots)
    val latestData by rememberUpdatedState(data)
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val picked = result.data
            val clip = picked?.clipData
            // A multiple selection comes back in clipData, and a single pick comes back as the
            // Intent's data. With neither, the list is empty and uploadImages returns at once.
            val uris = if (clip != null) {
                List(clip.itemCount) { clip.getItemAt(it).uri }
            } else {
                listOfNotNull(picked?.data)
            }
            // The picker may return more than was asked for. For example, with 1 photo stored (3
            // slots left) and 5 picked, only the first 3 are uploaded.
            uploadImages(context, uris.take(latestRemainingSlots), latestData, actions, scope) { isUploading = it }
        }
    }

    // Keyed on data.detail, so the list resets to empty when the detail changes; the effect below
    // then refills it.
    var records by remember(data.detail) { mutableStateOf(emptyList<ASRResult>()) }
    LaunchedEffect(data.detail) {
        records = data.parseAudioDetails()
    }
    // Up to five distinct speakers in order of first appearance; for example, lines by A, B, A, C
    // give A, B, C.
    val speakers = remember(records) { records.map { it.speaker }.distinct().take(5) }

    // The transition runs all the time. The angle is applied only while isDiskSpinning, so when
    // playback stops the cover snaps back to 0. Spinning also needs showASR and a current item id
    // that starts with "ASR_".
    val rotation = rememberInfiniteTransition(label = "DiskRotation")
    val angle by rotation.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart),
        label = "Angle",
    )
    // The disk spins only while ASR audio is playing
    val isDiskSpinning = isPlaying && currentPlayingId?.startsWith("ASR_") == true && showASR

    // Taps and long presses on empty card area go to onTap and onLongPress. The detector restarts
    // when data.id changes.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(data.id) {
                detectTapGestures(onLongPress = { onLongPress() }, onTap = { onTap() })
            }
    ) {
        // Each child below is placed with a fixed top padding inside this Box (28, 88, 153 and 365
        // dp), so the children overlap by position instead of stacking.
        Text(
            text = data.getSceneDescription(),
            modifier = Modifier
                .padding(top = 28.dp)
                .padding(horizontal = 36.dp)
                .fillMaxWidth(),
            color = Color(0xFF212121),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )

        // The avatar row is left out entirely when there are no parsed lines.
        if (speakers.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 88.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Spacers go only between avatars, so n speakers get n - 1 gaps.
                speakers.forEachIndexed { index, speaker ->
                    FamilyMemberAvatarView(speaker, 35.dp)
                    if (index < speakers.size - 1) {
                        Spacer(Modifier.width(8.dp))
                    }
                }
            }
        }

        // On the disk, a long press turns the card over instead of opening the delete dialog. A
        // tap opens the photo sheet unless an upload is running or all four slots are used.
        Box(
            modifier = Modifier
                .padding(top = 153.dp)
                .size(186.dp)
                .align(Alignment.TopCenter)
                .pointerInput(data.id) {
                    detectTapGestures(
                        onLongPress = { onFlipClick() },
                        onTap = {
                            if (isUploading) {
                                Log.d("RecordCard", "Tap ignored: upload in progress")
                            } else if (remainingSlots <= 0) {
                                ToastManager.show(context, "\u6bcf\u4e2a\u7247\u6bb5\u6700\u591a4\u5f20\u56fe\u7247")
                            } else {
                                showPhotoSheet = true
                            }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Image(painterResource(R.drawable.record_disk), null, Modifier.size(186.dp))
            // The default cover depends on the time of day of startTime. It also serves as the
            // placeholder while the first stored photo loads.
            val coverRes = when (getTimeOfDayAt(data.startTime)) {
                TimeOfDay.MORNING -> R.drawable.cover_morning
                TimeOfDay.NOON -> R.drawable.cover_noon
                TimeOfDay.NIGHT -> R.drawable.cover_night
            }
            // One modifier is shared by all three cover states, so the upload overlay, the photo
            // and the default cover get the same size, round clip and spin.
            val coverModifier = Modifier
                .size(142.dp)
                .clip(CircleShape)
                .rotate(if (isDiskSpinning) angle else 0f)
            // During an upload the spinner overlay replaces the cover entirely.
            if (isUploading) {
                Box(
                    modifier = coverModifier.background(Color.Black.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(Modifier.size(30.dp), color = Color.White)
                }
            } else if (!data.image.isNullOrEmpty()) {
                // Only the first stored image is shown on the disk; the others are not drawn here.
                SmartImage(
                    data.image!!.first(),
                    content = { bitmap ->
                        Image(bitmap, null, coverModifier, contentScale = ContentScale.Crop)
                    },
                    placeholder = {
                        Image(painterResource(coverRes), null, coverModifier, contentScale = ContentScale.Crop)
                    },
                )
            } else {
                Image(painterResource(coverRes), null, coverModifier, contentScale = ContentScale.Crop)
            }
        }

        Box(
            modifier = Modifier
                .padding(top = 365.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The preview follows playback by itself through the player's flows.
            RecordCardAsrPreview(data)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 22.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The heart reads data.isFavorite as passed in. Toggling is handed to
            // actions.onToggleFavorite.
            IconButton(onClick = { actions.onToggleFavorite(context, data) }, modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = if (data.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (data.isFavorite) Color.Red else Color(0xFF212121),
                )
            }
            // The time shown is the record start plus the clip offset st. In collapsed mode, which
            // the caller sets when showDateTime is false, only the time of day is shown.
            val startAt = data.startTime + data.st
            Text(
                text = if (isTimeCollapsed) DateFormatter.formatTimeOfDay(startAt) else DateFormatter.formatDateTime(startAt),
                color = Color(0xFF929292),
                fontSize = 14.sp,
            )
            IconButton(onClick = { showShareDialog = true }, modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = Icons.Filled.Share,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF212121),
                )
            }
        }
    }

    if (showShareDialog) {
        // Each chosen option launches shareRecord in this composable's scope, so the work is
        // cancelled if this face leaves the composition.
        drawShareBottomSheet(
            data,
            { showShareDialog = false },
            { option -> scope.launch { shareRecord(context, data, option) } },
        )
    }

    if (showPhotoSheet) {
        ModalBottomSheet(
            onDismissRequest = { showPhotoSheet = false },
            sheetState = sheetState,
            containerColor = Color.White,
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp)
            ) {
                ListItem(
                    headlineContent = { Text("Take photo") },
                    modifier = Modifier.clickable {
                        // Both options repeat the disk's upload and slot checks. The sheet is
                        // closed before any launcher starts.
                        if (isUploading) return@clickable
                        if (remainingSlots <= 0) {
                            ToastManager.show(context, "\u6bcf\u4e2a\u7247\u6bb5\u6700\u591a4\u5f20\u56fe\u7247")
                            showPhotoSheet = false
                            return@clickable
                        }
                        showPhotoSheet = false
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    },
                )
                HorizontalDivider(thickness = 0.5.dp, color = Color.LightGray.copy(alpha = 0.5f))
                ListItem(
                    headlineContent = { Text("Choose from gallery") },
                    modifier = Modifier.clickable {
                        if (isUploading) return@clickable
                        if (remainingSlots <= 0) {
                            ToastManager.show(context, "\u6bcf\u4e2a\u7247\u6bb5\u6700\u591a4\u5f20\u56fe\u7247")
                            showPhotoSheet = false
                            return@clickable
                        }
                        showPhotoSheet = false
                        // ACTION_PICK on the images collection with EXTRA_ALLOW_MULTIPLE. The
                        // standard LIMIT extra and the keys below pass remainingSlots as the
                        // selection cap, which pickers may ignore; the result callback trims the
                        // list again.
                        val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        val intent = Intent(Intent.ACTION_PICK, imagesUri)
                        intent.setDataAndType(imagesUri, "image/*")
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        intent.putExtra("android.intent.extra.LIMIT", remainingSlots)
                        // Vendor galleries read their own keys for the selection limit
                        intent.putExtra("max_select_count", remainingSlots)
                        intent.putExtra("COM_HUAWEI_GALLERY_MAX_SELECT_COUNT", remainingSlots)
                        intent.putExtra("max-select-count", remainingSlots)
                        intent.putExtra("limit_count", remainingSlots)
                        Log.e(
                            "!!!RECORDER!!!",
                            "\u542f\u52a8\u56fe\u5e93\u62e6\u622a | \u5361\u7247ID: " + data.id +
                                " | \u5141\u8bb8\u5f20\u6570: " + remainingSlots
                        )
                        // Goes through the StartActivityForResult launcher, so the result is
                        // handled by the callback registered above, not here.
                        galleryLauncher.launch(intent)
                    },
                )
                HorizontalDivider(thickness = 8.dp, color = Color.LightGray.copy(alpha = 0.5f))
                ListItem(
                    headlineContent = { Text("Cancel") },
                    modifier = Modifier.clickable { showPhotoSheet = false },
                )
            }
        }
    }
}

/**
 * 正面的转写预览：逐行显示，本卡片播放时滚到正在播放的那一行
 */
@Composable
fun RecordCardAsrPreview(data: ASRClassify) {
    val context = LocalContext.current
    val player = remember { AudioPlayer.getInstance(context) }
    // Keyed on data.detail, like on the front face, and filled by the effect below.
    val results = remember(data.detail) { mutableStateOf<List<ASRResult>>(emptyList()) }
    LaunchedEffect(data.detail) {
        results.value = data.parseAudioDetails()
    }
    val currentItemId by player.currentItemIdFlow.collectAsState()
    val position by player.positionFlow.collectAsState()
    val listState = rememberLazyListState()
    // 播放中的片段在录音中的位置：片段 id 里带着片段起点（ASR_RES_用户_开始时间_st_et，ASR_CLS_记录_st_et）
    val playingLine = remember(currentItemId, position, results.value) {
        // Returns -1 when nothing is playing, when the id belongs to another record, or when its
        // start field does not parse.
        val id = currentItemId ?: return@remember -1
        val parts = id.split("_")
        val clipStart = when {
            // Splitting on "_" puts the clip start at index 4 for ASR_RES and at index 3 for
            // ASR_CLS. This holds only while userId, startTime and id contain no underscore.
            id.startsWith("ASR_RES_${data.userId}_${data.startTime}_") -> parts.getOrNull(4)?.toLongOrNull()
            id.startsWith("ASR_CLS_${data.id}_") -> parts.getOrNull(3)?.toLongOrNull()
            else -> null
        } ?: return@remember -1
        // Picks the last line that starts at or before the playhead. For example, clipStart 5000
        // and position 1200 give 6200; with stMs values 0, 3000, 6000 and 9000, the result is
        // index 2.
        results.value.indexOfLast { it.stMs <= clipStart + position }
    }
    // Keyed on the line, so position ticks that stay within one line do not restart the scroll.
    LaunchedEffect(playingLine) {
        if (playingLine >= 0) ScrollCoroutine(listState, playingLine)()
    }
    // 52 dp tall with user scrolling turned off, so only playback moves the visible line.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 24.dp),
        userScrollEnabled = false
    ) {
        items(results.value.size, itemContent = ResultItemContent(results))
    }
}

/**
 * 把选中的图片复制到缓存目录后逐张交给 actions.onUploadImage 上传；全部回调后结束上传状态
 */
internal fun uploadImages(
    context: Context,
    uris: List<Uri>,
    data: ASRClassify,
    actions: RecordCardActions,
    scope: CoroutineScope,
    setUploading: (Boolean) -> Unit
) {
    // An empty list returns before the flag is touched, so the caller's uploading state stays
    // false.
    if (uris.isEmpty()) return
    setUploading(true)
    // Runs in the caller's scope. Only the copying moves to Dispatchers.IO; the flag updates and
    // uploads run back in that scope.
    scope.launch {
        val dir = File(context.cacheDir, "Photos").apply { mkdirs() }
        val files = withContext(Dispatchers.IO) {
            uris.mapIndexedNotNull { index, uri ->
                try {
                    // The millisecond time plus the list index keeps names distinct when several
                    // files are written in the same millisecond.
                    val file = File(dir, "upload_${System.currentTimeMillis()}_$index.jpg")
                    // A null stream skips that Uri. Any exception while reading is logged and that
                    // Uri is skipped too, so files can be shorter than uris.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    } ?: return@mapIndexedNotNull null
                    file
                } catch (e: Exception) {
                    Log.e("RecordCard", "读取图片失败: $uri", e)
                    null
                }
            }
        }
        // The failure toast appears only when every Uri failed; partial failures go unreported to
        // the user.
        if (files.isEmpty()) {
            ToastManager.show(context, "图片读取失败")
            setUploading(false)
            return@launch
        }
        // Files are handled one after another inside this coroutine. The flag is cleared only
        // after the last one returns.
        files.forEach { file -> UploadImageSuspend(actions, context, data, file)(this) }
        setUploading(false)
    }
}

/**
 * 拍照保存位置：缓存目录 Photos/ 下的新文件，经 FileProvider 交给相机
 */
internal fun createPhotoUri(context: Context): Uri {
    // Only the path is chosen here, and the camera app writes the file. It shares the cache Photos
    // folder with uploadImages.
    val file = File(File(context.cacheDir, "Photos").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
    // FileProvider needs a provider registered under packageName + ".fileprovider" whose paths
    // cover the cache Photos folder; otherwise getUriForFile throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
