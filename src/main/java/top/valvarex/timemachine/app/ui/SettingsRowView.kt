/*
 * Builds the settings screen's visual blocks from Compose primitives. SettingsSection is the white
 * rounded card, and rows go inside its column. SettingsRow shows a single-line title with an
 * optional value and always ends in an arrow. SettingsRowView stacks a title over an optional
 * subtitle and can hide the arrow. UserInfoCard puts an avatar header and two SettingsRow entries
 * inside one SettingsSection, separated by dividers, and leaves both click actions to the caller.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.DrawableIds
import coil.compose.AsyncImage
import top.valvarex.timemachine.app.model.UserInfo

/**
 * 设置分组：白色圆角卡片
 */
@Composable
fun SettingsSection(content: @Composable ColumnScope.() -> Unit) {
    // The modifiers run in order: the 16dp horizontal padding comes first, so the card is inset
    // from the screen edges, and clip comes before background, so the white fill takes the 12dp
    // rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White),
        content = content
    )
}

/**
 * 设置行：图标、标题、可选的值，右侧箭头
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    value: String?,
    isDestructive: Boolean,
    onClick: () -> Unit
) {
    // clickable sits before padding, so the whole row, including its 20dp and 16dp padding,
    // responds to taps and shows the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the title text next to it already names the
        // row.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
        // weight(1f) gives the title all the width left after the icons and the value, which
        // pushes the value and arrow to the right edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = if (isDestructive) Color(0xFFFF3B30) else MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp
        )
        // When value is null, nothing is drawn between the title and the arrow, and the 12dp
        // spacing applies only between the elements that exist.
        if (value != null) {
            Text(text = value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
        }
        // This arrow is drawn on every SettingsRow; only SettingsRowView lets the caller hide it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * 设置行：图标、标题与副标题；showArrow 为 false 时不显示箭头
 */
@Composable
fun SettingsRowView(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String?,
    showArrow: Boolean = true,
    onClick: () -> Unit
) {
    // The 14dp vertical padding is smaller than SettingsRow's 16dp, which leaves room for the
    // second text line without making the row much taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
        // The weighted column takes the free width, so a long title or subtitle wraps inside it
        // instead of pushing the arrow off screen.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp)
            if (subtitle != null) {
                Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
        // With showArrow set to false, the text column grows into the space the arrow would have
        // used.
        if (showArrow) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * 账户卡片：头像、用户名、手机号，以及通知权限与应用设置两行
 */
@Composable
fun UserInfoCard(
    userInfo: UserInfo,
    onNotificationClick: () -> Unit,
    onAppSettingsClick: () -> Unit
) {
    val context = LocalContext.current
    // Read on each composition: the setting can change while the app is in the background.
    val notification = NotificationPermissionStatus.fromContext(context)
    SettingsSection {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // avatarUrl wins whenever it is non-null. If avatarUrl is "" and avatar holds a URL,
            // avatar is never used and the default image is shown.
            val avatarUrl = userInfo.avatarUrl ?: userInfo.avatar
            val avatarModifier = Modifier.size(60.dp).clip(CircleShape)
            // Both null and empty strings fall back to the bundled default avatar, so an image is
            // shown in every case.
            if (!avatarUrl.isNullOrEmpty()) {
                AsyncImage(model = avatarUrl, contentDescription = "用户头像", modifier = avatarModifier, contentScale = ContentScale.Crop)
            } else {
                Image(painter = painterResource(DrawableIds.defaultAvatar), contentDescription = "默认头像", modifier = avatarModifier, contentScale = ContentScale.Crop)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = userInfo.username, color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // A missing phone number is shown as the placeholder text instead of leaving the
                // line blank.
                Text(text = userInfo.phone ?: "未设置", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
        // The notification status text from the composition above appears on the right of this
        // row; the card does not react to the click itself and only forwards it to
        // onNotificationClick.
        SettingsRow(
            icon = Icons.Default.Notifications,
            iconTint = Color(0xFFFF9500),
            title = "通知权限",
            value = notification.description,
            isDestructive = false,
            onClick = onNotificationClick
        )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
        // Passing null for value means this row shows only its title and arrow.
        SettingsRow(
            icon = Icons.Default.Settings,
            iconTint = Color(0xFF8E8E93),
            title = "应用设置",
            value = null,
            isDestructive = false,
            onClick = onAppSettingsClick
        )
    }
}
