/*
 * Alert toast for a failed deletion, appending the exception's message.
 */
package top.valvarex.timemachine.app.util

internal fun FamilyMemberManager.showDeleteErrorToast(e: Exception) {
    ToastManager.showAlert(context, "家庭成员删除失败: ${e.message}")
}
