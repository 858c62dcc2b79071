package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.layout.q_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import j0.b_2
import l0.a_2
import l0.j_2
import l0.l_2
import o0.n2_2
import o0.o0_2
import o0.v0_2
import u2.h_2
import u2.w_2
import w.u0_2
import w.w0_2

// Shared composable content for the chat history list: icons, button labels and dialog texts.
internal object ChatHistoryListSingletons {
    val closeIconLambda: @Composable () -> Unit = {
        o0_2.b(
            j_2.a(b_2.a.a()),
            "关闭",
            tint = v0_2.a.a().z(),
        )
    }

    /**
     * The icon takes a null description because the "新建对话" text beside it already names the
     * action.
     */
    val newChatButtonLambda: @Composable u0_2.() -> Unit = {
        o0_2.b(
            a_2.a(b_2.a.a()),
            null,
            q_2.p(d_2.a_5, h_2.g(20)),
        )
        w0_2.a(q_2.t(d_2.a_5, h_2.g(8)))
        n2_2.b(
            "新建对话",
            fontSize = w_2.f(17),
            fontWeight = n2.p_2.b.b(),
        )
    }

    /**
     * Uses the same tint as deleteButtonLambda so both delete controls match.
     */
    val deleteLabelLambda: @Composable () -> Unit = {
        o0_2.b(
            l_2.a(b_2.a.a()),
            "删除",
            q_2.p(d_2.a_5, h_2.g(16)),
            v0_2.a.a().m(),
        )
    }

    /**
     * Colour must stay in step with the icon tint in deleteLabelLambda.
     */
    val deleteButtonLambda: @Composable u0_2.() -> Unit = {
        n2_2.b(
            "删除",
            color = v0_2.a.a().m(),
        )
    }

    val cancelButtonLambda: @Composable u0_2.() -> Unit = {
        n2_2.b("取消")
    }

    val deleteDialogTitleLambda: @Composable () -> Unit = {
        n2_2.b("删除对话")
    }

    val deleteDialogMessageLambda: @Composable () -> Unit = {
        n2_2.b("确定要删除这个对话吗？此操作无法撤销。")
    }

    val historyTitleLambda: @Composable () -> Unit = {
        n2_2.b("对话历史")
    }

    val backIconLambda: @Composable () -> Unit = {
        o0_2.b(
            l0.b_2.a(b_2.a.a()),
            "返回",
        )
    }

    val doneButtonLambda: @Composable u0_2.() -> Unit = {
        n2_2.b("完成")
    }

    /**
     * Identical to newChatButtonLambda but held as a separate value, so a change to one is not
     * reflected in the other.
     */
    val newChatButtonSecondaryLambda: @Composable u0_2.() -> Unit = {
        o0_2.b(
            a_2.a(b_2.a.a()),
            null,
            q_2.p(d_2.a_5, h_2.g(20)),
        )
        w0_2.a(q_2.t(d_2.a_5, h_2.g(8)))
        n2_2.b(
            "新建对话",
            fontSize = w_2.f(17),
            fontWeight = n2.p_2.b.b(),
        )
    }
}
