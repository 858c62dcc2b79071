package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import j0.b_2
import l1.i0_2
import o0.n2_2
import o0.o0_2
import o0.v0_2
import u2.w_2
import w.u0_2

/**
 * Each value is a single lambda object, so every caller gets the same instance.
 */
object AddMemberLambdas {
    val backButtonIcon = @Composable {
        o0_2.b(
            imageVector = l0.b_2.a(b_2.a.a()),
            contentDescription = "返回",
            tint = i0_2.b.h()
        )
    }

    val optionalHintText = @Composable {
        n2_2.b(
            text = "可不填",
            color = v0_2.a.a().z()
        )
    }

    val inputHintText = @Composable {
        n2_2.b(
            text = "请输入",
            color = v0_2.a.a().z()
        )
    }

    val roleSelectLabel = @Composable {
        o0_2.b(
            imageVector = l0.c_2.a(b_2.a.a()),
            contentDescription = "选择角色"
        )
    }

    val dropdownIcon = @Composable {
        o0_2.b(
            imageVector = l0.g_2.a(b_2.a.a()),
            contentDescription = null
        )
    }

    val exampleHintText = @Composable {
        n2_2.b(
            text = "例如：过敏史, 睡眠敏感, 噪声敏感等"
        )
    }

    /**
     * These take a u0_2 receiver, so they can only be invoked within that scope.
     */
    val cancelTextButton: @Composable u0_2.() -> Unit = {
        n2_2.b(
            text = "取消"
        )
    }

    /**
     * Same label as cancelTextButton, but colored and sized 16 like confirmTextButton.
     */
    val cancelTextButtonColored: @Composable u0_2.() -> Unit = {
        n2_2.b(
            text = "取消",
            color = v0_2.a.a().z(),
            fontSize = w_2.f(16)
        )
    }

    val confirmTextButton: @Composable u0_2.() -> Unit = {
        n2_2.b(
            text = "确定",
            color = v0_2.a.a().E(),
            fontSize = w_2.f(16)
        )
    }
}
