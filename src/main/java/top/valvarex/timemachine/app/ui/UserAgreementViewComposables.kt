/*
 * Holds the user agreement page body as a composable lambda that takes PaddingValues, so the
 * caller can plug it into a layout that reserves space for bars. The padding is applied before
 * verticalScroll and background, so the reserved inset stays outside both the scrolling region and
 * the white fill. The body is a muted header line followed by eight numbered AgreementSection
 * calls, each given a title and a body string.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 用户协议页面的正文
 */
object UserAgreementViewComposables {

    /**
     * The value is a single lambda stored on the object, so every screen that uses it gets the
     * same content.
     */
    val bodyContent: @Composable (PaddingValues) -> Unit = { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(Color.White)
        ) {
            // Its 20dp horizontal padding matches the section column below, so the header lines up
            // with the section text.
            Text(
                text = "最后更新：2025年8月6日",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // spacedBy(24.dp) puts equal gaps between sections without adding an extra gap after
            // the last one.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                AgreementSection(
                    "1. 协议的接受",
                    "使用本应用即表示您已阅读并同意本协议。如您不同意本协议的任何内容，请停止使用本应用。"
                )
                // The bullet points are built by joining strings with newline characters, so each
                // rule starts on its own line.
                AgreementSection(
                    "2. 账号注册与使用",
                    "• 您需使用本人手机号码通过短信验证码登录\n" +
                            "• 您应妥善保管账号，对账号下的一切行为负责\n" +
                            "• 家庭成员信息应真实、准确"
                )
                AgreementSection(
                    "3. 服务内容",
                    "本应用提供家庭对话录音、语音识别、内容分析、成长报告和AI助手等服务。" +
                            "AI生成的内容仅供参考，不构成专业的教育、医疗或心理建议。"
                )
                AgreementSection(
                    "4. 用户行为规范",
                    "• 仅在取得家庭成员同意的情况下进行录音\n" +
                            "• 不得利用本应用录制、传播违法或侵犯他人权益的内容\n" +
                            "• 不得干扰或破坏本应用的正常运行"
                )
                AgreementSection(
                    "5. 知识产权",
                    "本应用的软件、界面设计及相关内容的知识产权归开发者所有。您录制的音频及由此生成的内容归您所有。"
                )
                AgreementSection(
                    "6. 隐私保护",
                    "我们按照《隐私政策》收集、使用和保护您的个人信息。"
                )
                AgreementSection(
                    "7. 协议的变更与终止",
                    "我们可能会更新本协议，重大变更将通过应用内通知告知。您可随时注销账号终止使用本应用。"
                )
                AgreementSection(
                    "8. 联系我们",
                    "如对本协议有任何疑问，请通过应用内反馈功能联系我们。"
                )
            }

            // Adds space below the last section, so the end of the text is not flush with the
            // bottom of the scroll area.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
