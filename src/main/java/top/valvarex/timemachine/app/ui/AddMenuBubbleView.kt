/*
 * Shows a small popup menu just below an anchor rectangle, given in pixels, with a triangle arrow
 * pointing up at the anchor and two items underneath. Sizes are turned from dp to pixels with the
 * current density. The menu's horizontal position is clamped near the right screen edge, and the
 * arrow is shifted inside the menu so it still lines up with the anchor. Each item runs its own
 * callback and then onDismiss.
 */
package top.valvarex.timemachine.app.ui

import android.graphics.Rect
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.min
import app.compose.DrawableIds

@Composable
fun AddMenuBubbleView(
    onTextRecord: () -> Unit,
    onFavorites: () -> Unit,
    onDismiss: () -> Unit,
    anchorRect: android.graphics.Rect?
) {
    // A missing anchor, or one equal to an all-zero rect, shows nothing, so no popup is placed at
    // the screen origin.
    if (anchorRect == null || anchorRect == android.graphics.Rect(0, 0, 0, 0)) return

    val density = LocalDensity.current
    // The screen width is read from the configuration in dp and turned into pixels, so it can be
    // compared with the anchor's pixel coordinates.
    val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    val menuWidthPx = with(density) { 130.dp.roundToPx() }
    val menuHeightPx = with(density) { 88.dp.roundToPx() }
    val arrowHeightPx = with(density) { 6.dp.roundToPx() }
    val arrowBaseWidthPx = with(density) { 12.dp.roundToPx() }

    val anchorCenterX = anchorRect.centerX()
    val anchorBottomY = anchorRect.bottom

    val screenMargin = with(density) { 20.dp.roundToPx() }
    // Only the right side is clamped. At density 1 with a 360 screen, the menu center can reach at
    // most 360-20-65=275, so an anchor at x=340 gives 275.
    val clampedLeft = min(anchorCenterX, screenWidthPx - screenMargin - menuWidthPx / 2)
    val menuOffsetX = clampedLeft - menuWidthPx / 2
    // The top of the menu is the anchor's bottom plus the arrow height minus 4dp, so the arrow
    // slightly overlaps the anchor. At density 1 this is bottom+2.
    val menuOffsetY = anchorBottomY + arrowHeightPx - with(density) { 4.dp.roundToPx() }

    // The arrow moves from the menu center by the distance the clamp removed, limited to
    // ±(65-12)=±53 at density 1. For the anchor at 340, 65 is cut to 53, so the arrow sits at
    // x=328.
    val arrowOffset = (anchorCenterX - clampedLeft).coerceIn(-(menuWidthPx / 2 - with(density) { 12.dp.roundToPx() }), menuWidthPx / 2 - with(density) { 12.dp.roundToPx() })

    // The apex is at the top middle, so the triangle points up toward the anchor.
    val triangleShape = GenericShape { size, _ ->
        moveTo(size.width / 2f, 0f)
        lineTo(size.width, size.height)
        lineTo(0f, size.height)
        close()
    }

    // PopupProperties with focusable set to true lets back presses and outside taps reach
    // onDismissRequest.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(menuOffsetX, menuOffsetY),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // This 130dp must match menuWidthPx, because the offsets and the arrow limit are worked
        // out from that value.
        Column(
            modifier = Modifier.width(130.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Arrow pointing at the anchor
            Box(
                modifier = Modifier
                    .width(12.dp)
                    .height(6.dp)
                    .offset(x = with(density) { arrowOffset.toDp() })
                    .graphicsLayer {
                        // The clip rect starts 10 pixels above the box, so only the bottom edge is
                        // trimmed and the apex stays whole.
                        clip = true
                        // Cut off the arrow's bottom pixel so it blends into the card's border
                        shape = GenericShape { size, _ ->
                            addRect(androidx.compose.ui.geometry.Rect(0f, -10f, size.width, size.height - 1f))
                        }
                    }
                    .background(Color.White, triangleShape)
                    .border(1.dp, Color(0xFFFEAE4F), triangleShape)
            )

            // The clip comes after the background and border, so item ripples stay inside the
            // rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0xFFFEAE4F), RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
            ) {
                // The item's own action runs before onDismiss, so the popup closes only after the
                // callback returns.
                BubbleMenuItem(
                    iconRes = DrawableIds.textRecordIcon,
                    text = "文字记录",
                    onClick = {
                        onTextRecord()
                        onDismiss()
                    }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    thickness = 1.dp,
                    color = Color(0xFFFEAE4F).copy(alpha = 0.5f)
                )
                BubbleMenuItem(
                    iconRes = DrawableIds.favoritesIcon,
                    text = "我的收藏",
                    onClick = {
                        onFavorites()
                        onDismiss()
                    }
                )
            }
        }
    }
}

@Composable
private fun BubbleMenuItem(
    iconRes: Int,
    text: String,
    onClick: () -> Unit
) {
    // A remembered source keeps the same press state across recompositions of the row.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick
            )
            .padding(horizontal = 12.dp)
    ) {
        // The description is null because the Text next to the icon already names the item.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF212121)
        )

        // A single line keeps the 44dp row height fixed inside the narrow 130dp card.
        Text(
            text = text,
            color = Color(0xFF212121),
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}
