package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambda singletons used by AudioTextView.
 */
object AudioTextComposables {
    
    // Back icon lambda
    val backIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            "Back",
            tint = Color.White
        )
    }

    
    // Edit button lambda
    val editButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            "编辑",
            color = Color.White
        )
    }

    
    // Done button lambda
    val doneButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            "完成",
            color = Color.White
        )
    }
    
    // Retry button lambda
    val retryButtonLambda: @Composable RowScope.() -> Unit = {
        Text("重试")
    }
    
    // Loading indicator item lambda
    val loadingIndicatorItemLambda: @Composable LazyItemScope.() -> Unit = {
        // Centred box over the full width with 16dp padding, holding a 24dp progress indicator
        Box(
            Modifier.fillMaxWidth().padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(Modifier.size(24.dp))
        }
    }
    
    // Cancel button lambda
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        // Same text as the cancel label further down, but kept as a separate lambda.
        Text("取消")
    }
    
    // Select family member lambda
    val selectFamilyMemberLambda: @Composable () -> Unit = {
        Text("选择家庭成员")
    }
    
    // Cancel dialog button lambda
    val cancelDialogButtonLambda: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    
    // Select role lambda
    val selectRoleLambda: @Composable () -> Unit = {
        Text("选择要注册声纹的角色")
    }
    
    // Update name card lambda
    val updateNameCardLambda: @Composable () -> Unit = {
        Text(
            "更新名片",
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        )
    }
    
    // Rewind icon lambda
    val rewindIconLambda: @Composable () -> Unit = {
        // The rewind and forward icons share the size of 24 and the colour value. Only the
        // drawable and the description differ, so keep the two blocks matched.
        Icon(
            painterResource(android.R.drawable.ic_media_rew),
            "Rewind 5s",
            Modifier.size(24.dp),
            Color(0xFF8B7355)
        )
    }
    
    // Forward icon lambda
    val forwardIconLambda: @Composable () -> Unit = {
        // Mirrors the rewind icon with the fast-forward drawable.
        Icon(
            painterResource(android.R.drawable.ic_media_ff),
            "Forward 5s",
            Modifier.size(24.dp),
            Color(0xFF8B7355)
        )
    }
}
