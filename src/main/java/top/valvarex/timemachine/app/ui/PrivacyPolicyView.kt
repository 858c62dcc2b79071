package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.valvarex.timemachine.app.R

/**
 * Shows one policy heading above its body text with an 8dp gap. Callers pass already-resolved
 * strings, so this stays free of resource lookups.
 */
@Composable
private fun PolicySection(
    title: String,
    content: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )

        Text(
            text = content,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun PrivacyPolicyView(onBack: () -> Unit = {}) {
    // Can be null when no coordinator is provided. onBack then runs, and its default is a no-op,
    // so the button does nothing unless a caller supplies one.
    val backGesture = LocalPageSlideCoordinator.current

    // Zero content insets keep system-bar padding out of paddingValues, so only the top bar
    // offsets the body. Padding comes before verticalScroll, so the 16dp and 24dp margins stay
    // fixed while the text scrolls inside them.
    Scaffold(
        topBar = {
            CommonNavigationBar(
                title = "隐私政策",
                navigationIcon = {
                    // A provided back handler takes precedence over onBack
                    IconButton(
                        onClick = { backGesture?.invoke() ?: onBack() },
                    ) {
                        CommonNavigationBackButton()
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0.dp),
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The intro uses 16sp/22sp, one step above the 14sp/20sp section bodies.
            Text(
                text = stringResource(R.string.privacy_policy_intro),
                fontSize = 16.sp,
                lineHeight = 22.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // 1. 数据存储与管理
            PolicySection(
                title = stringResource(R.string.privacy_data_storage_title),
                content = stringResource(R.string.privacy_data_storage_content),
            )

            // 2. 仅使用第三方 AI 生图
            PolicySection(
                title = stringResource(R.string.privacy_ai_generation_title),
                content = stringResource(R.string.privacy_ai_generation_content),
            )

            // 3. 无广告与第三方跟踪
            PolicySection(
                title = stringResource(R.string.privacy_no_ads_title),
                content = stringResource(R.string.privacy_no_ads_content),
            )

            // 4. 定位位置信息声明
            PolicySection(
                title = stringResource(R.string.privacy_location_title),
                content = stringResource(R.string.privacy_location_content),
            )
        }
    }
}
