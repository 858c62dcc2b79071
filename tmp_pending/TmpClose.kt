package top.valvarex.timemachine.app.ui
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
internal fun getCancelDialogButtonLambda(): @Composable RowScope.() -> Unit = {}
internal fun writeEditingValue(s: MutableState<Boolean>, v: Boolean) { s.value = v }
