/*
 * Holds fixed composable content lambdas (icons and short label or hint texts), each created once
 * in this object so callers can pass the same instance as slot content. The last three take a
 * RowScope receiver, so they fit slots that supply a RowScope, such as button content; the rest
 * are plain no-argument lambdas. Texts that read MaterialTheme colors resolve them at composition
 * time, so they follow whatever theme is active where they are placed.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object AddMemberLambdas {
    /**
     * Tinted a fixed white rather than taken from the theme, so it stays white in every color
     * scheme.
     */
    val backButtonIcon = @Composable {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = Color.White
        )
    }

    val optionalHintText = @Composable {
        Text(
            text = "可不填",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val inputHintText = @Composable {
        Text(
            text = "请输入",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val roleDropdownIcon = @Composable {
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = "选择角色"
        )
    }

    /**
     * A null content description makes accessibility services treat this check mark as decorative.
     */
    val selectedCheckIcon = @Composable {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null
        )
    }

    val exampleHintText = @Composable {
        Text(
            text = "例如：过敏史, 睡眠敏感, 噪声敏感等"
        )
    }

    /**
     * These take a RowScope receiver, so they can only be invoked within that scope.
     */
    val cancelTextButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消"
        )
    }

    /**
     * Same label as cancelTextButton but styled: theme's onSurfaceVariant color and a 16sp font.
     */
    val cancelTextButtonColored: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 16.sp
        )
    }

    /**
     * Styled to pair with cancelTextButtonColored at 16sp, but uses the theme's primary color.
     */
    val confirmTextButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "确定",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp
        )
    }
}
