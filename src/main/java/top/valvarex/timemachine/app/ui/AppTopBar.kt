/*
 * Shared top-bar pieces: a centered orange bar with a white bold title and white icons, a variant
 * with a back arrow, and a full-screen white overlay. TopNavigationBar sends the system back to
 * onBack and the arrow tap to onNavigateBack, so the two can differ. FullScreenOverlay sends the
 * system back to onDismiss and provides the same callback through LocalOverlayDismiss and
 * backGestureLocal, so content inside it closes the overlay rather than the page below.
 */
package top.valvarex.timemachine.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 浮层（FullScreenOverlay）提供给内容的关闭操作；不在浮层中时为 null */
val LocalOverlayDismiss = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * 应用顶部栏：居中标题，左侧导航按钮，右侧操作按钮
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    // Every screen using this bar gets the same colors; callers supply only the title, navigation
    // slot and actions.
    CenterAlignedTopAppBar(
        title = { Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color(0xFFFEAE4F),
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}

/**
 * 带返回按钮的顶部栏：系统返回调用 onBack，点击返回按钮调用 onNavigateBack
 */
@Composable
fun TopNavigationBar(
    title: String?,
    onBack: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // The most recently composed enabled BackHandler receives the back press, so a bar composed
    // inside an overlay takes precedence over the page beneath it.
    BackHandler(onBack = onBack)
    AppTopBar(
        title = title ?: "",
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回")
            }
        }
    )
}

/**
 * 全屏浮层：盖住下面的页面，系统返回与内容中的关闭操作都调用 onDismiss
 */
@Composable
fun FullScreenOverlay(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // Registered before the content, so any BackHandler the content composes later takes
    // precedence over this one.
    BackHandler(onBack = onDismiss)
    // Inside the overlay the back action of the content closes the overlay, not the page below.
    CompositionLocalProvider(LocalOverlayDismiss provides onDismiss, backGestureLocal provides onDismiss) {
        // The no-op click keeps taps from reaching the page underneath.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        ) {
            // The content fills the white box and receives the dismiss callback only through the
            // two locals above.
            content()
        }
    }
}
