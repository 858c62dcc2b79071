/*
 * Builds the main screen: a full-size Box shows one of four content views chosen by a remembered
 * selected index, and a bottom bar drawn over it reports taps through a callback that updates that
 * index. MainTab values supply each tab's label and icons, and their array order decides each
 * tab's index. The when in MainTabBar maps indexes 0 to 3 to screens, so enum order and that
 * mapping must agree. The bar is semi-transparent and floats over the content rather than
 * reserving space for itself.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * 主界面：内容区 + 微信风格底部导航
 */
@Composable
fun MainTabBar() {
    // Uses plain remember, so the selection resets to the first tab whenever MainTabBar leaves
    // composition or the activity is recreated.
    var selectedIndex by remember { mutableIntStateOf(0) }
    // Each tab's position in this array is the index that onTabSelected passes back.
    val tabs = MainTab.values()

    Box(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // 内容区
        when (selectedIndex) {
            // An index outside 0..3 matches no branch, which would leave only the bar on screen.
            0 -> RecordScreen(Modifier.fillMaxSize())
            1 -> ChatView()
            // Only ReportView is asked for extra bottom padding; the other screens get no signal
            // about the overlapping bar.
            2 -> ReportView(
                Modifier.fillMaxSize(),
                extraBottomPadding = true
            )
            3 -> ProfileView(Modifier.fillMaxSize())
        }

        // 微信风格底部导航栏，浮于内容区底部
        WeChatStyleBottomBar(
            tabs = tabs,
            selectedIndex = selectedIndex,
            onTabSelected = { selectedIndex = it },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .zIndex(1f)
        )
    }
}

/**
 * Keeps no state of its own: it highlights the tab whose position equals selectedIndex and hands
 * the tapped position to the caller.
 */
@Composable
fun WeChatStyleBottomBar(
    tabs: Array<MainTab>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE5E5E5).copy(alpha = 0.5f))

        // Background comes before the inset padding, so the colour extends under the system
        // navigation area, while the 56dp height applies inside that padding to the tabs alone.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F7F7).copy(alpha = 0.85f))
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            tabs.forEachIndexed { index, tab ->
                val isSelected = selectedIndex == index
                val labelColor = if (isSelected) Color(0xFFFEAE4F) else Color(0xFF5C5757)

                // weight(1f) splits the width equally among the tabs; clicks use no indication, so
                // taps show no ripple.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onTabSelected(index) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Colours are left Unspecified so the drawable keeps its own colours;
                    // selection is shown by swapping to selectedIconRes instead of tinting.
                    Icon(
                        painter = painterResource(
                            id = if (isSelected) tab.selectedIconRes else tab.iconRes
                        ),
                        contentDescription = tab.label,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // A line height equal to the font size keeps the label compact so icon, spacer
                    // and text fit in the 56dp row.
                    Text(
                        text = tab.label,
                        color = labelColor,
                        fontSize = 10.sp,
                        lineHeight = 10.sp
                    )
                }
            }
        }
    }
}
