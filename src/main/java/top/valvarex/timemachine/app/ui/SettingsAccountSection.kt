/*
 * Renders the account card in the caller's column, passing UserInfo plus two click actions that
 * open notification and app settings through the stored Context.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import top.valvarex.timemachine.app.model.UserInfo

internal class SettingsAccountSection(
    private val context: Context,
    private val userInfo: UserInfo,
) {
    @Composable
    fun RenderAccountSection(column: ColumnScope) = with(column) {
            UserInfoCard(
                userInfo,
                { openNotificationSettings(context) },
                { openAppSettings(context) },
            )
        }
}
