/*
 * Draws a 50 dp circular avatar whose look depends on three states owned by the caller. While
 * savingState is true, it shows a spinner and ignores taps. Otherwise a tap sets menuVisibleState
 * to true, and the picture comes from userInfoState. The class only reads savingState and
 * userInfoState and only writes menuVisibleState, so the owner decides when saving ends and when
 * the menu closes.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import app.compose.DrawableIds
import top.valvarex.timemachine.app.model.UserInfo

/**
 * Round avatar: a progress indicator while saving, otherwise the remote avatar or the default image.
 */
internal class AvatarContent(
    private val savingState: MutableState<Boolean>,
    private val menuVisibleState: MutableState<Boolean>,
    private val userInfoState: MutableState<UserInfo?>
) {
    @Composable
    fun renderAvatar() {
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .clickable {
                    // Taps during a save are dropped, so the menu cannot open over the spinner;
                    // nothing here sets menuVisibleState back to false.
                    if (!savingState.value) {
                        menuVisibleState.value = true
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            if (savingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(50.dp),
                    strokeWidth = 2.dp
                )
            } else {
                // avatarUrl wins over avatar. For example, avatarUrl null and avatar "a.png" gives
                // "a.png", and no user info gives null. An empty but non-null avatarUrl does not
                // fall through to avatar.
                val avatarUrl = userInfoState.value?.avatarUrl ?: userInfoState.value?.avatar
                // Null and empty values both lead to the bundled default image.
                if (!avatarUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "用户头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = painterResource(DrawableIds.defaultAvatar),
                        contentDescription = "默认头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}
