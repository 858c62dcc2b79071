package top.valvarex.timemachine.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.valvarex.timemachine.app.model.UserInfo

/**
 * Shows the user's phone number, or a placeholder when none is set.
 */
internal class PhoneContent(
    private val userInfoState: MutableState<UserInfo?>
) {
    @Composable
    fun renderPhone() {
        // A missing user and a null phone both show the placeholder. An empty phone string is
        // shown as it is, which leaves the line blank.
        val phone = userInfoState.value?.phone ?: "未设置"
        Text(
            text = phone,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
