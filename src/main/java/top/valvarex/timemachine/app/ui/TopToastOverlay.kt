/*
 * Shows a rounded notice near the top of the screen each time the shared toast flow emits.
 * TopToastOverlay keeps the current toast in remembered state: one effect collects the flow and
 * sets it, a second clears it once its duration passes, and AnimatedVisibility slides and fades
 * the card as the value turns non-null or null. ToastContent draws one toast, choosing icon and
 * colours by type.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import top.valvarex.timemachine.app.util.ToastData
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.ToastType

@Composable
fun TopToastOverlay() {
    // Null means hidden; both effects write it and the visibility check reads it.
    var toast by remember { mutableStateOf<ToastData?>(null) }
    LaunchedEffect(Unit) {
        ToastManager.sharedToastFlow.collect {
            // Clear first so a new toast replays the enter animation
            toast = null
            // Without this gap both writes could land in one frame and visibility would never drop
            // to false.
            delay(50)
            toast = it
        }
    }
    // Keyed on toast, so each new value cancels the previous timer and starts its own; null starts
    // none.
    LaunchedEffect(toast) {
        toast?.let { curToast ->
            delay(curToast.duration)
            // Clears only if the state still equals the toast this timer waited on, so a stale
            // timer never hides a newer one.
            if (toast == curToast) toast = null
        }
    }
    // The card sits 60 dp below the status bar inset, and zIndex 1000 draws it above siblings.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(
        Modifier
            .fillMaxWidth()
            .zIndex(1000f)
            .padding(top = statusBarHeight + 60.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        AnimatedVisibility(
            visible = toast != null,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(initialAlpha = 0f),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(targetAlpha = 0f)
        ) {
            // A local copy allows the smart cast; while the exit animation runs toast is already
            // null, so nothing is drawn inside the sliding card.
            val curToast = toast
            if (curToast != null) {
                ToastContent(curToast)
            }
        }
    }
}

@Composable
fun ToastContent(toast: ToastData) {
    val accentColor = Color(0xFFFEAE4F)
    val (icon, backgroundColor, contentColor) = when (toast.type) {
        ToastType.SUCCESS -> Triple(Icons.Filled.CheckCircle, Color(0xFFE8F5E9), Color(0xFF2E7D32))
        ToastType.ERROR -> Triple(Icons.Filled.Error, Color(0xFFFFEBEE), Color(0xFFC62828))
        ToastType.WARNING -> Triple(Icons.Filled.Warning, Color(0xFFFFF3E0), Color(0xFFEF6C00))
        ToastType.INFO -> Triple(Icons.Filled.Info, Color.White, accentColor)
        // NORMAL has no icon, so the icon and spacer below are skipped, leaving a dark card with
        // accent text.
        ToastType.NORMAL -> Triple(null, Color(0xFF333333), accentColor)
    }
    Surface(
        modifier = Modifier.padding(horizontal = 24.dp),
        shape = RoundedCornerShape(24.dp),
        color = backgroundColor,
        shadowElevation = 6.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = contentColor)
                Spacer(Modifier.width(8.dp))
            }
            Text(toast.message, color = contentColor, fontSize = 14.sp)
        }
    }
}
