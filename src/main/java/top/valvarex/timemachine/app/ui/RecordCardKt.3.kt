package top.valvarex.timemachine.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRResult
import top.valvarex.timemachine.app.model.parseAudioDetails
import top.valvarex.timemachine.app.util.AudioPlayer
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.ShareOptionsDialog
import top.valvarex.timemachine.app.util.SmartImage
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.shareRecord
import kotlin.math.max

/**
 * Front face of a record card: the cover disk, the scene text, the speaker avatars
 * and the favourite / share controls. Tapping the disk opens a sheet for adding photos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordCardFrontContent(
    data: ASRClassify,
    actions: ClassifyListener,
    showASR: Boolean,
    isTimeCollapsed: Boolean = false,
    onTap: () -> Unit,
    onFlipClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { AudioPlayer.getInstance(context) }
    val isPlaying by player.isPlaying.collectAsState()
    val currentPlayingId by player.currentPlayingId.collectAsState()
    var showPhotoSheet by remember { mutableStateOf(false) }
    var showShareDialog by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()
    var isUploading by remember { mutableStateOf(false) }
    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }

    // A record holds at most four photos
    val remainingSlots = max(0, 4 - (data.image?.size ?: 0))

    // The TakePicture result is only a Boolean, so the target URI is kept in pendingPhotoUri
    // across the camera activity. It is cleared on success and on cancel alike, so a later capture
    // never reuses it.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingPhotoUri
        if (success && uri != null) {
            uploadImages(context, listOf(uri), data, actions, scope) { isUploading = it }
        }
        pendingPhotoUri = null
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The file URI is created only after the permission is granted, and it is stored
            // before launching so the result callback can find it. A denial does nothing.
            val uri = createPhotoUri(context)
            pendingPhotoUri = uri
            takePictureLauncher.launch(uri)
        }
    }

    // The gallery callback is registered once, so it reads these wrappers to get the slot count
    // and record that are current when the picker returns, not the values from the first
    // composition.
    val latestRemainingSlots by rememberUpdatedState(remainingSlots)
    val latestData by rememberUpdatedState(data)
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val picked = result.data
            val clip = picked?.clipData
            // A multi-selection arrives in clipData and a single pick in data. listOfNotNull
            // yields an empty list when the result carries neither.
            val uris = if (clip != null) {
                List(clip.itemCount) { clip.getItemAt(it).uri }
            } else {
                listOfNotNull(picked?.data)
            }
            // The picker may ignore the limit extras, so the list is trimmed again here. With one
            // photo stored, three slots remain, and five picks upload only the first three.
            uploadImages(context, uris.take(latestRemainingSlots), latestData, actions, scope) { isUploading = it }
        }
    }

    // Keying the state on data.detail resets it to an empty list when the detail changes. The
    // effect then refills it, so avatars never show speakers from a previous detail.
    var records by remember(data.detail) { mutableStateOf(emptyList<ASRResult>()) }
    LaunchedEffect(data.detail) {
        records = parseAudioDetails(data)
    }
    // Avatars follow first-appearance order, with duplicates removed and at most five shown.
    val speakers = remember(records) { records.map { it.speaker }.distinct().take(5) }

    val rotation = rememberInfiniteTransition(label = "DiskRotation")
    // One linear turn every 3600 ms with restart gives a constant spin of 100 degrees per second.
    val angle by rotation.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart),
        label = "Angle",
    )
    // The disk spins only while ASR audio is playing
    val isDiskSpinning = isPlaying && currentPlayingId?.startsWith("ASR_") == true && showASR

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(data.id) {
                // The gesture detector is restarted only when data.id changes.
                detectTapGestures(onLongPress = { onLongPress() }, onTap = { onTap() })
            }
    ) {
        Text(
            text = data.sceneDescription,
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

        if (speakers.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 88.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                speakers.forEachIndexed { index, speaker ->
                    SpeakerAvatar(speaker, 35.dp)
                    if (index < speakers.size - 1) {
                        Spacer(Modifier.width(8.dp))
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .padding(top = 153.dp)
                .size(186.dp)
                .align(Alignment.TopCenter)
                .pointerInput(data.id) {
                    // On the disk, a long press flips the card instead of reaching the outer
                    // long-press handler.
                    detectTapGestures(
                        onLongPress = { onFlipClick() },
                        onTap = {
                            if (isUploading) {
                                // Taps are dropped while an upload runs, so a second upload cannot
                                // be started on top of it.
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
            // With no photo, the cover follows the time of day of startTime. The when covers all
            // three values, so coverRes is always set.
            val coverRes = when (getTimeOfDay(data.startTime)) {
                TimeOfDay.MORNING -> R.drawable.cover_morning
                TimeOfDay.NOON -> R.drawable.cover_noon
                TimeOfDay.NIGHT -> R.drawable.cover_night
            }
            // The progress overlay, the photo and the fallback all share this modifier, so each is
            // clipped to the same circle and rotates with the disk.
            val coverModifier = Modifier
                .size(142.dp)
                .clip(CircleShape)
                .rotate(if (isDiskSpinning) angle else 0f)
            // The upload overlay takes precedence over any stored photo.
            if (isUploading) {
                Box(
                    modifier = coverModifier.background(Color.Black.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(Modifier.size(30.dp), color = Color.White)
                }
            } else if (!data.image.isNullOrEmpty()) {
                // Only the first stored image is used as the cover. If it fails to load, the
                // time-of-day cover is shown in its place.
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
            IconButton(onClick = { actions.toggleFavorite(context, data) }, modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = if (data.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (data.isFavorite) Color.Red else Color(0xFF212121),
                )
            }
            // The displayed time is startTime offset by st.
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
        ShareOptionsDialog(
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
                        // The guards are checked again because an upload may have started, or the
                        // slots filled up, while the sheet was open.
                        if (isUploading) return@clickable
                        if (remainingSlots <= 0) {
                            ToastManager.show(context, "\u6bcf\u4e2a\u7247\u6bb5\u6700\u591a4\u5f20\u56fe\u7247")
                            showPhotoSheet = false
                            return@clickable
                        }
                        // The sheet is closed before the permission request so it is not left open
                        // behind the camera.
                        showPhotoSheet = false
                        cameraPermissionLauncher.launch("android.permission.CAMERA")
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
                        val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        // ACTION_PICK on the external images collection, with ALLOW_MULTIPLE and
                        // EXTRA_LIMIT set to the free slots. Pickers that ignore these are covered
                        // by the trim in the result callback.
                        val intent = Intent("android.intent.action.PICK", imagesUri)
                        intent.setDataAndType(imagesUri, "image/*")
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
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
                        // Results are handled by galleryLauncher, which only acts on RESULT_OK.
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
