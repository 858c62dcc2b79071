package top.valvarex.timemachine.app.ui

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import s8.a_5

import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager

class LoginView {
    class CountdownTicker(private val state: MutableState<Int>) {
        suspend fun run() {
            // State is re-read every pass, so an outside write during the delay stops or restarts
            // the count; a start at 0 or below never ticks.
            while (readCountdown(state) > 0) {
                delay(1000)
                writeCountdown(state, readCountdown(state) - 1)
            }
        }
    }

    class ClipboardAutoFill(
        private val context: Context,
        private val codeState: MutableState<String>,
        private val sentState: MutableState<Boolean>,
    ) {
        suspend fun run() {
            // Checks the clipboard once, three seconds after this starts.
            delay(3000)
            if (readCode(codeState).isEmpty() && isCodeSent(sentState)) {
                pasteCodeFromClipboard(context) { clipboardText ->
                    fillCodeFromClipboard(context, codeState, clipboardText)
                }
            }
        }

        fun fillCodeFromClipboard(
            context: Context,
            state: MutableState<String>,
            text: String,
        ) {
            Log.d("LoginView", "从剪贴板获取到验证码: $text")
            // Checked again because the field may have been typed into before the clipboard text
            // arrived.
            if (readCode(state).isEmpty()) {
                updateCode(state, text)
                ToastManager.showSuccess(context, "验证码已自动填入")
            }
        }
    }

    class LoginRunner(
        private val tokenManager: TokenManager,
        private val context: Context,
        private val onFinish: () -> Unit,
        private val phoneState: MutableState<String>,
        private val codeState: MutableState<String>,
        private val loadingState: MutableState<Boolean>,
        private val loggedInState: MutableState<Boolean>,
        private val errorState: MutableState<String>,
        private val onDefault: (Any?) -> Unit,
    ) {
        suspend fun run() {
            // Phone and code are read once here, so later edits do not change this attempt.
            val phone = readPhoneNumber(phoneState)
            val code = readCode(codeState)
            performLogin(
                phone,
                code,
                tokenManager,
                context,
                { showLoading(loadingState) },
                { onLoginSuccess(context, loadingState, loggedInState) },
                { error -> onLoginFailure(context, loadingState, errorState, error) },
                { passDefaultValue(onDefault) },
                onFinish,
            )
        }

        private fun showLoading(loading: MutableState<Boolean>) {
            updateLoading(loading, true)
        }

        private fun onLoginSuccess(
            context: Context,
            loading: MutableState<Boolean>,
            loggedIn: MutableState<Boolean>,
        ) {
            // Loading is cleared on success and on failure alike.
            updateLoading(loading, false)
            updateLoggedIn(loggedIn, true)
            ToastManager.showSuccess(context, "登录成功")
        }

        private fun onLoginFailure(
            context: Context,
            loading: MutableState<Boolean>,
            error: MutableState<String>,
            s: String,
        ) {
            updateLoading(loading, false)
            updateErrorMessage(error, "登录失败: $s")
            ToastManager.showError(context, "登录失败: $s")
        }

        private fun passDefaultValue(onDefault: (Any?) -> Unit) {
            onDefault(a_5.e())
        }
    }

    class LoginJobDisposer(private val state: MutableState<Job?>) : DisposableEffectResult {
        override fun dispose() {
            // Cancels whatever job is stored at dispose time; null means nothing is cancelled.
            readJob(state)?.cancel()
        }
    }

    class ScreenJobDisposer(private val state: MutableState<Job?>) : DisposableEffectResult {
        override fun dispose() {
            readJob(state)?.cancel()
        }
    }
}
