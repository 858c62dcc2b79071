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
 * Composable slot lambdas used by LoginView.
 */
object LoginViewComposables {

    /**
     * 显示 familyRoleSelectionView
     *
     * 传入的回调不使用
     */
    fun getOnboardingResumeSlot(): @Composable (() -> Unit) -> Unit = {
        FamilyRoleSelectionView()
    }

    /**
     * 隐私政策按钮的文字内容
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
     * 用户协议页面插槽
     *
     * 功能：把返回回调传给用户协议页面
     */
    fun getUserAgreementSlot(): @Composable (() -> Unit) -> Unit = {
        UserAgreementView(it)
    }

    /**
     * 隐私政策页面插槽
     *
     * 功能：把返回回调传给隐私政策页面
     */
    fun getPrivacyPolicySlot(): @Composable (() -> Unit) -> Unit = {
        PrivacyPolicyView(it)
    }

    /**
     * 显示 familyRoleSelectionView
     *
     * 传入的回调不使用
     */
    fun getOnboardingSlot(): @Composable (() -> Unit) -> Unit = {
        FamilyRoleSelectionView()
    }

    /**
     * 手机号输入框标签
     */
    fun getPhoneFieldLabel(): @Composable () -> Unit = {
        Text("请输入手机号")
    }

    /**
     * 手机号输入框图标
     */
    fun getPhoneFieldIcon(): @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * 验证码输入框标签
     */
    fun getCodeFieldLabel(): @Composable () -> Unit = {
        Text("请输入验证码")
    }

    /**
     * 验证码输入框图标
     */
    fun getCodeFieldIcon(): @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * 用户协议按钮的文字内容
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
