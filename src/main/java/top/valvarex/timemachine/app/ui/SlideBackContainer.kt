/*
 * Wraps a screen so it slides in from the right on entry and slides back out before its onBack
 * callback runs. One Animatable holds the horizontal offset in pixels, from 0 (fully shown) to the
 * screen width (fully hidden). The entry effect, the exit routine, the edge drag and the scrim all
 * read or drive that offset. System back, a drag from the left edge and content calling the
 * function provided through backGestureLocal all leave through the same exit animation.
 */
package top.valvarex.timemachine.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Lets content trigger the animated back navigation of the enclosing container.
val backGestureLocal = staticCompositionLocalOf<(() -> Unit)?> { null }

@Composable
fun SlideBackContainer(
    onBack: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    val screenWidthPx = with(LocalDensity.current) { screenWidthDp.toPx() }
    // Starting at the full screen width places the content just past the right edge, so it is
    // hidden until the entry animation runs.
    val offset = remember { Animatable(screenWidthPx) }

    LaunchedEffect(Unit) {
        // Keyed on Unit, this slide-in runs once when the container enters composition.
        offset.animateTo(0f, spring(stiffness = 400f))
    }

    fun triggerBack() {
        scope.launch {
            offset.animateTo(screenWidthPx)
            // onBack runs only after the exit animation has finished, so the screen is already
            // off-screen when it is removed.
            onBack()
        }
    }

    BackHandler(enabled = enabled) { triggerBack() }

    CompositionLocalProvider(backGestureLocal provides { triggerBack() }) {
        Box(Modifier.fillMaxSize()) {
            // The scrim fades as the page slides: offset 0 gives alpha 0.3, half the width gives
            // 0.15, and the full width gives 0.
            val scrimAlpha = (1f - offset.value / screenWidthPx).coerceIn(0f, 1f) * 0.3f
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
            )
            Box(
                Modifier
                    .fillMaxSize()
                    .offset { IntOffset(offset.value.roundToInt(), 0) },
            ) {
                content()
            }
            // Drawn after the content, this strip sits on top and takes touches in the leftmost 24
            // dp first.
            if (enabled) {
                // Edge strip that picks up the swipe-back drag
                Box(
                    Modifier
                        .fillMaxHeight()
                        .width(24.dp)
                        .align(Alignment.CenterStart)
                        .pointerInput(Unit) {
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    if (offset.value > screenWidthPx / 3) {
                                        // Releasing past a third of the width leaves. On a 1080 px
                                        // wide screen, any offset above 360 px triggers back;
                                        // otherwise the page springs back to 0.
                                        triggerBack()
                                    } else {
                                        scope.launch { offset.animateTo(0f) }
                                    }
                                },
                                onHorizontalDrag = { change, dragAmount ->
                                    if (dragAmount > 0 || offset.value > 0) {
                                        // Leftward drags are followed only while the page is
                                        // already pulled out. The offset is clamped at 0, so the
                                        // page never moves left of its resting place.
                                        change.consume()
                                        val target = (offset.value + dragAmount).coerceAtLeast(0f)
                                        // snapTo suspends, so each drag step is applied in its own
                                        // coroutine.
                                        scope.launch {
                                            offset.snapTo(target)
                                        }
                                    }
                                },
                            )
                        },
                )
            }
        }
    }
}

/** 页面导航：压入一个页面，页面内容收到关闭自身的回调 */
@Suppress("UNCHECKED_CAST")
val LocalScreenNavigator =
    SlideBackNavigatorProvider.getNavigator() as ProvidableCompositionLocal<(@Composable (() -> Unit) -> Unit) -> Unit>
