package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import top.valvarex.timemachine.app.model.UserInfo

/**
 * Writes every collected user info into the screen state.
 */
internal class UserInfoCollector(
    private val userInfoState: MutableState<UserInfo?>
) : FlowCollector<UserInfo?> {
    override suspend fun emit(value: UserInfo?) {
        // A null emission is written too, clearing any user shown before.
        userInfoState.value = value
    }

}
