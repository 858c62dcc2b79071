package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone

/**
 * Login View Extracted Components
 *
 * Composable slot lambdas used by LoginView.
 */
object LoginViewComposables {

    /**
     * View 1: 显示 familyRoleSelectionView
     *
     * 传入的回调不使用
     */
    fun getEmptyTopBarSlot(): @Composable (() -> Unit) -> Unit = {
        FamilyRoleSelectionView()
    }

    /**
     * View 2: 隐私政策按钮的文字内容
     */
    fun getPrivacyPolicyButton(): @Composable RowScope.() -> Unit = {
        Text(
            text = "《隐私政策》",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * View 3: 用户协议页面插槽
     *
     * 功能：把返回回调传给用户协议页面
     */
    fun getBackButtonSlot(): @Composable (() -> Unit) -> Unit = {
        UserAgreementView(it)
    }

    /**
     * View 4: 隐私政策页面插槽
     *
     * 功能：把返回回调传给隐私政策页面
     */
    fun getBackNavigationSlot(): @Composable (() -> Unit) -> Unit = {
        PrivacyPolicyView(it)
    }

    /**
     * View 5: 显示 familyRoleSelectionView
     *
     * 传入的回调不使用
     */
    fun getEmptyContentSlot(): @Composable (() -> Unit) -> Unit = {
        FamilyRoleSelectionView()
    }

    /**
     * View 6: 手机号输入框标签
     */
    fun getPhoneFieldLabel(): @Composable () -> Unit = {
        Text("请输入手机号")
    }

    /**
     * View 7: 手机号输入框图标
     */
    fun getPhoneFieldIcon(): @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * View 8: 验证码输入框标签
     */
    fun getCodeFieldLabel(): @Composable () -> Unit = {
        Text("请输入验证码")
    }

    /**
     * View 9: 验证码输入框图标
     */
    fun getCodeFieldIcon(): @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * View 10: 用户协议按钮的文字内容
     */
    fun getUserAgreementButton(): @Composable RowScope.() -> Unit = {
        Text(
            text = "《用户协议》",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
