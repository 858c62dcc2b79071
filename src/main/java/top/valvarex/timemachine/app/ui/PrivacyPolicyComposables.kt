/*
 * Supplies the privacy policy screen's parts as two composable lambdas held in object properties,
 * so callers can pass the same instances straight into slot parameters. The content lambda takes
 * its host's insets as PaddingValues. It lays out a header column with the update notice, then a
 * column of ten PolicySection calls spaced 24dp apart, each given a numbered title and a body
 * whose bullet lines are joined with newline characters, then a 32dp bottom spacer. Modifier order
 * matters: padding comes before verticalScroll and background, so the host's insets stay outside
 * both the scrolling area and the white fill. The scroll state is kept only while this content
 * stays in composition.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 隐私政策相关的Composable函数
 */
object PrivacyPolicyComposables {
    
    /**
     * 隐私政策页面返回按钮
     */
    val privacyPolicyBackButton: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = Color.White
        )
    }
    
    /**
     * 隐私政策内容
     */
    val privacyPolicyContent: @Composable (PaddingValues) -> Unit = { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(Color.White)
        ) {
            // 更新日期
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The update notice is a fixed string, not a computed date, so it has to be edited
                // by hand whenever the section texts below change. Its colour is read from
                // MaterialTheme.colorScheme.onSurfaceVariant, so it follows whatever theme
                // surrounds the caller, while the outer column's background is hard-coded white.
                // The font size is given in sp, so it scales with the user's font settings,
                // whereas the paddings and spacings around it are in dp and do not.
                Text(
                    text = "最后更新：2025年8月6日",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            // 隐私政策正文
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // 1. 信息收集
                PolicySection(
                    title = "1. 信息收集",
                    content = "我们收集的信息包括：\n" +
                            "• 手机号码：用于身份验证和登录\n" +
                            "• 语音数据：您录制的音频文件\n" +
                            "• 设备信息：设备型号、操作系统版本等\n" +
                            "• 使用数据：应用使用频率、功能使用情况等"
                )
                
                // 2. 信息使用
                PolicySection(
                    title = "2. 信息使用",
                    content = "我们使用收集的信息用于：\n" +
                            "• 提供语音识别和分析服务\n" +
                            "• 改进产品功能和用户体验\n" +
                            "• 发送服务相关通知\n" +
                            "• 处理技术问题和客户支持"
                )
                
                // 3. 信息存储
                PolicySection(
                    title = "3. 信息存储",
                    content = "您的数据将存储在：\n" +
                            "• 本地设备：临时缓存文件\n" +
                            "• 云端服务器：加密存储的语音文件\n" +
                            "• 我们采用行业标准的安全措施保护您的数据"
                )
                
                // 4. 信息共享
                PolicySection(
                    title = "4. 信息共享",
                    content = "我们不会出售、交易或转让您的个人信息，除非：\n" +
                            "• 获得您的明确同意\n" +
                            "• 法律要求或政府机构要求\n" +
                            "• 保护我们的权利和财产安全"
                )
                
                // 5. 数据安全
                PolicySection(
                    title = "5. 数据安全",
                    content = "我们采取以下措施保护您的数据：\n" +
                            "• 使用SSL/TLS加密传输\n" +
                            "• 服务器端数据加密存储\n" +
                            "• 定期安全审计和更新\n" +
                            "• 访问权限控制和监控"
                )
                
                // 6. 您的权利
                PolicySection(
                    title = "6. 您的权利",
                    content = "您享有以下权利：\n" +
                            "• 访问和查看您的个人信息\n" +
                            "• 更正不准确的信息\n" +
                            "• 删除您的账户和数据\n" +
                            "• 撤回同意授权"
                )
                
                // 7. Cookie和追踪
                PolicySection(
                    title = "7. Cookie和追踪",
                    content = "我们可能使用Cookie和类似技术来：\n" +
                            "• 记住您的登录状态\n" +
                            "• 分析应用使用情况\n" +
                            "• 提供个性化服务\n" +
                            "• 改进产品功能"
                )
                
                // 8. 儿童隐私
                PolicySection(
                    title = "8. 儿童隐私",
                    content = "我们的服务不面向13岁以下儿童。如果我们发现收集了儿童的个人信息，将立即删除相关数据。"
                )
                
                // 9. 政策更新
                PolicySection(
                    title = "9. 政策更新",
                    content = "我们可能会更新本隐私政策。重大变更将通过应用内通知或邮件方式告知用户。"
                )
                
                // 10. 联系我们
                PolicySection(
                    title = "10. 联系我们",
                    content = "如果您对本隐私政策有任何疑问，请通过以下方式联系我们：\n" +
                            "• 邮箱：privacy@example.com\n" +
                            "• 应用内反馈功能"
                )
            }
            
            // 底部间距
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
