/*
 * Drives a phone-number and SMS-code login screen in Compose. The LoginView composable keeps all
 * screen state in remembered MutableState objects and passes those same objects to the helper
 * classes in the LoginView object, which change them from coroutines. Sending a code starts a job
 * that requests the SMS, sets codeSent and runs a 60-second countdown; codeSent turning true then
 * starts a clipboard check three seconds later. Logging in starts a job that runs LoginRunner,
 * which calls performLogin and routes its callbacks back into the shared state or the navigator.
 * Both jobs are cancelled when the screen leaves composition.
 */
package top.valvarex.timemachine.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.valvarex.timemachine.app.R
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager
import top.valvarex.timemachine.app.util.TokenManager

/**
 * Groups the coroutine and disposal helpers; each one writes the composable's MutableState objects
 * directly, so its changes recompose the screen.
 */
object LoginView {
    /**
     * Decrements the shared counter once per second until it reaches zero; started at 60, it ends
     * after about 60 seconds, and a start value of 0 or below returns at once. Cancelling the
     * enclosing job stops it mid-count.
     */
    class CountdownTicker(private val state: MutableState<Int>) {
        suspend fun run() {
            while (state.value > 0) {
                delay(1000)
                state.value = state.value - 1
            }
        }
    }

    /**
     * Tries once, after a delay, to paste a code from the clipboard, but only if the user has not
     * typed one yet.
     */
    class ClipboardAutoFill(
        private val context: Context,
        private val codeState: MutableState<String>,
        private val sentState: MutableState<Boolean>,
    ) {
        suspend fun run() {
            // This runs inside a LaunchedEffect keyed on codeSent, so a change of that key during
            // the 3-second wait cancels it before the clipboard is read.
            delay(3000)
            // Both states are checked after the delay because the user may have typed a code in
            // the meantime.
            if (codeState.value.isEmpty() && sentState.value) {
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
            // Emptiness is checked again so that a typed code is never overwritten; the toast
            // appears only when the field was actually filled.
            if (state.value.isEmpty()) {
                state.value = text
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
        private val navigator: (@Composable (() -> Unit) -> Unit) -> Unit,
    ) {
        /**
         * The field values are read when the job runs and passed on untrimmed; login() only
         * rejects blank values before this.
         */
        suspend fun run() {
            val phone = phoneState.value
            val code = codeState.value
            // Maps the callbacks: onStart sets loading, onSuccess clears loading and sets
            // loggedIn, onFailure clears loading and stores the message, onNewUser opens the
            // onboarding slot, and onFinish is the composable's onLoginSuccess parameter.
            performLogin(
                phone,
                code,
                tokenManager,
                context,
                { showLoading(loadingState) },
                { onLoginSuccess(context, loadingState, loggedInState) },
                { error -> onLoginFailure(context, loadingState, errorState, error) },
                { openOnboarding(navigator) },
                onFinish,
            )
        }

        private fun showLoading(loading: MutableState<Boolean>) {
            loading.value = true
        }

        /**
         * Runs before performLogin branches to onFinish or onboarding, so new and returning users
         * both get the success toast.
         */
        private fun onLoginSuccess(
            context: Context,
            loading: MutableState<Boolean>,
            loggedIn: MutableState<Boolean>,
        ) {
            loading.value = false
            loggedIn.value = true
            ToastManager.showSuccess(context, "登录成功")
        }

        private fun onLoginFailure(
            context: Context,
            loading: MutableState<Boolean>,
            error: MutableState<String>,
            message: String,
        ) {
            // Resetting loading re-enables the login button, and the same prefixed text goes to
            // the inline error line and to a toast.
            loading.value = false
            error.value = "登录失败: $message"
            ToastManager.showError(context, "登录失败: $message")
        }

        private fun openOnboarding(navigator: (@Composable (() -> Unit) -> Unit) -> Unit) {
            navigator(LoginViewComposables.getOnboardingSlot())
        }
    }

    /**
     * Reads the state when disposal happens, so it cancels whichever login job was stored last; a
     * null job (login never pressed) is skipped.
     */
    class LoginJobDisposer(private val state: MutableState<Job?>) : DisposableEffectResult {
        override fun dispose() {
            state.value?.cancel()
        }
    }

    /**
     * Cancelling the code job stops the SMS request or the countdown, whichever is running in it.
     */
    class ScreenJobDisposer(private val state: MutableState<Job?>) : DisposableEffectResult {
        override fun dispose() {
            state.value?.cancel()
        }
    }
}

/**
 * 登录页：手机号 + 短信验证码。新用户登录后进入家庭信息引导（FamilyRoleSelectionView），
 * 已有家庭的用户登录后调用 onLoginSuccess。
 */
@Composable
fun LoginView(onLoginSuccess: () -> Unit = {}) {
    val context = LocalContext.current
    val tokenManager = remember { TokenManager.getInstance(context) }
    val navigator = LocalScreenNavigator.current
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val codeSent = remember { mutableStateOf(false) }
    val countdown = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val loggedIn = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Only the most recently launched job is kept here, and that is the one the disposers cancel.
    val loginJob = remember { mutableStateOf<Job?>(null) }
    val codeJob = remember { mutableStateOf<Job?>(null) }

    // Keyed on Unit, each effect is set up once when the screen enters composition, and its
    // disposer runs when it leaves.
    DisposableEffect(Unit) { LoginView.LoginJobDisposer(loginJob) }
    DisposableEffect(Unit) { LoginView.ScreenJobDisposer(codeJob) }

    // 已登录但还未完成家庭信息引导（例如引导中途退出后再次启动）：直接进入引导
    LaunchedEffect(Unit) {
        // Reads loggedInFlow's current value a single time on entry, so later changes to the flow
        // do not repeat this check.
        if (tokenManager.loggedInFlow.value && !tokenManager.isRegistrationCompleted()) {
            navigator(LoginViewComposables.getOnboardingResumeSlot())
        }
    }

    // codeSent is only ever set to true, so a resend does not change the key; the clipboard check
    // runs only after the first successful send.
    LaunchedEffect(codeSent.value) {
        if (codeSent.value) {
            LoginView.ClipboardAutoFill(context, code, codeSent).run()
        }
    }

    fun sendCode() {
        // Trimming before the check means whitespace-only input is rejected and surrounding spaces
        // are not sent.
        val number = phone.value.trim()
        if (number.isEmpty()) {
            errorMessage.value = "请输入手机号"
            ToastManager.showError(context, "请输入手机号")
            return
        }
        // Clears any earlier error before the request so a stale message does not stay visible.
        errorMessage.value = ""
        // codeSent and countdown change only after requestSmsCode returns without throwing; after
        // a failure countdown stays at 0, so the resend button remains enabled for a retry.
        codeJob.value = scope.launch {
            try {
                ApiConfig.requestSmsCode(number)
                codeSent.value = true
                ToastManager.showSuccess(context, "验证码已发送")
                // Starting at 60 makes the label count down from 60 to 1 inside this same job, and
                // the button is enabled again once the value reaches 0.
                countdown.value = 60
                LoginView.CountdownTicker(countdown).run()
            } catch (e: Exception) {
                // Cancellation is rethrown so that disposing the screen ends the job instead of
                // being reported as a failed send.
                if (e is CancellationException) throw e
                errorMessage.value = "验证码发送失败: ${e.message}"
                ToastManager.showError(context, "验证码发送失败: ${e.message}")
            }
        }
    }

    fun login() {
        // The phone is checked first, so when both fields are blank only the phone message
        // appears; isBlank rejects whitespace-only input but does not trim the values sent.
        val message = when {
            phone.value.isBlank() -> "请输入手机号"
            code.value.isBlank() -> "请输入验证码"
            else -> null
        }
        if (message != null) {
            errorMessage.value = message
            ToastManager.showError(context, message)
            return
        }
        errorMessage.value = ""
        // LoginRunner sets loading at once, and the login button is disabled while loading is
        // true.
        loginJob.value = scope.launch {
            LoginView.LoginRunner(
                tokenManager, context, onLoginSuccess, phone, code, loading, loggedIn, errorMessage, navigator
            ).run()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(80.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = Color(0xFF212121),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "手机号验证码登录", color = Color(0xFF696969), fontSize = 14.sp)
            Spacer(modifier = Modifier.height(40.dp))

            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = LoginViewComposables.getPhoneFieldLabel(),
                leadingIcon = LoginViewComposables.getPhoneFieldIcon(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = LoginViewComposables.getCodeFieldLabel(),
                leadingIcon = LoginViewComposables.getCodeFieldIcon(),
                trailingIcon = {
                    // 倒计时结束前不能重发
                    TextButton(onClick = { sendCode() }, enabled = countdown.value <= 0) {
                        Text(
                            text = when {
                                // The countdown takes priority; for example, countdown 0 after a
                                // send shows the resend text, and before any send the get-code
                                // text appears.
                                countdown.value > 0 -> "${countdown.value}秒后重发"
                                codeSent.value -> "重新获取"
                                else -> "获取验证码"
                            }
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                singleLine = true
            )

            if (errorMessage.value.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = errorMessage.value,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(32.dp))
            Button(
                onClick = { login() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !loading.value,
                shape = RoundedCornerShape(33.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFEAE4F),
                    contentColor = Color.White
                )
            ) {
                // The spinner replaces the label until a success or failure callback clears
                // loading.
                if (loading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = "登录", fontSize = 16.sp)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "登录即表示同意", color = Color(0xFF878787), fontSize = 12.sp)
                TextButton(
                    onClick = { navigator(LoginViewComposables.getUserAgreementSlot()) },
                    contentPadding = PaddingValues(0.dp),
                    content = LoginViewComposables.getUserAgreementButton()
                )
                Text(text = "和", color = Color(0xFF878787), fontSize = 12.sp)
                TextButton(
                    onClick = { navigator(LoginViewComposables.getPrivacyPolicySlot()) },
                    contentPadding = PaddingValues(0.dp),
                    content = LoginViewComposables.getPrivacyPolicyButton()
                )
            }
        }
    }
}

/**
 * 登录：保存令牌，加载用户信息和家庭成员。服务器上已有家庭成员即视为已完成注册（onFinish），
 * 否则进入家庭信息引导（onNewUser）。
 */
private suspend fun performLogin(
    phone: String,
    code: String,
    tokenManager: TokenManager,
    context: Context,
    onStart: () -> Unit,
    onSuccess: () -> Unit,
    onFailure: (String) -> Unit,
    onNewUser: () -> Unit,
    onFinish: () -> Unit,
) {
    // Called before the network request so the loading state shows for the whole attempt.
    onStart()
    try {
        val authResponse = ApiConfig.login(phone, code)
        // 登录状态在注册状态确定之后才切换，主界面不会在引导之前闪现
        tokenManager.saveAuthResponse(authResponse, login = false)
        tokenManager.loadUserInfo()
        val manager = FamilyMemberManager.getInstance(context)
        // Clears the cached members before the server load whose result decides registration
        // below.
        manager.clearCache()
        manager.loadFamilyMembersFromServer()
        // Registration is inferred from the member list: at least one member leads to onFinish,
        // and an empty list leads to onNewUser and onboarding.
        val registered = manager.membersFlow.value.isNotEmpty()
        tokenManager.setRegistrationCompleted(registered)
        tokenManager.setLoggedIn(true)
        // onSuccess runs before either branch, so loading is cleared and the toast is shown before
        // navigation.
        onSuccess()
        if (registered) onFinish() else onNewUser()
    } catch (e: Exception) {
        // Rethrowing cancellation keeps a disposed screen from showing a login failure.
        if (e is CancellationException) throw e
        // A null exception message is replaced by the unknown-error text, which the failure
        // handler then prefixes.
        onFailure(e.message ?: "未知错误")
    }
}

/** 剪贴板中第一段 4-6 位数字视为验证码 */
private fun pasteCodeFromClipboard(context: Context, onCode: (String) -> Unit) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Returns without calling onCode when there is no clip, the clip has no items, or its first
    // item yields no text.
    val clip = clipboard.primaryClip ?: return
    if (clip.itemCount == 0) return
    val text = clip.getItemAt(0).coerceToText(context)?.toString() ?: return
    // The lookarounds stop a match inside a longer digit run: "码 483920" gives 483920, while
    // "12345678" gives nothing because every 4 to 6 digit slice touches another digit.
    Regex("(?<!\\d)\\d{4,6}(?!\\d)").find(text)?.let { onCode(it.value) }
}
