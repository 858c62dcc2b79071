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

@Suppress("AssignedValueIsNeverRead", "DuplicatedCode")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordActivityCard(
    data: ASRClassify,
    actions: ClassifyListener,
    playing: Boolean,
    playingIndex: Int,
    index: Int = 0,
    expanded: Boolean = false,
    onPlayFromIndex: (Int) -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context: Context = LocalContext.current
    var isFlip by remember { mutableStateOf(false) }
    // Starts equal to index, so the first run of the effect below never flips the card.
    var lastIndex by remember { mutableIntStateOf(index) }
    var showDialog by remember { mutableStateOf(false) }

    // Toggles the side only when the index moves forward while playing and the record is not
    // "txt". Going from 2 to 3 flips the card, but going from 3 to 1 does not. lastIndex is
    // updated on every change, so only the latest step counts.
    LaunchedEffect(index) {
        if ((index > lastIndex) && playing && !data.fmt.equals("txt", true)){
            isFlip = !isFlip
        }
        lastIndex = index
    }

    // A different record shown in this slot always starts on the front side, whatever side the
    // previous record was on.
    LaunchedEffect(data.id) {
        isFlip = false
    }

    val rotation by animateFloatAsState(
        targetValue = if (isFlip) 180f else 0f,
        animationSpec = tween(600, easing = LinearOutSlowInEasing), label = "Flip"
    )

    LaunchedEffect(data.id) {
        Log.d("RecordCard", "RecordActivityCard: id=${data.id}, type=${data.type}, fmt=${data.fmt}")
    }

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
            // The front is drawn until the card is edge-on at 90 degrees. Past that point the back
            // is drawn, so the side switches halfway through the 600 ms turn.
            if (rotation <= 90f) {
                if(data.fmt.equals("txt", true)){
                    // Both the txt "done" action and the front "log" action open the same
                    // confirmation dialog.
                    RecordCardTxtContent(data = data, actions = actions , expanded, onTap = onTap, onDone={ showDialog = true })
                }
                else {
                    RecordCardFrontContent(
                        data = data,
                        actions = actions,
                        playing = playing,
                        expanded = expanded,
                        onTap = onTap,
                        onFlip = { isFlip = true },
                        onLog = { showDialog = true }
                    )
                }
            } else {
                // The back side is turned once more so that its content is not shown mirrored.
                Box(modifier = Modifier.fillMaxSize().graphicsLayer { rotationY = 180f }) {
                    RecordCardBackContent(
                        data = data,
                        playing = playing,
                        index = playingIndex,
                        onPlayFromIndex = onPlayFromIndex,
                        onTap = { isFlip = false }
                    )
                }
            }
        }
    }

    // onConfirmed runs only from the OK button. Cancel and outside dismissal just close the
    // dialog.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    actions.onConfirmed(context, data)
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
