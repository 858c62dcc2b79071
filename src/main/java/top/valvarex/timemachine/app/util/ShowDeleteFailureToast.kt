/*
 * Alert toast asking the user to retry a failed deletion.
 */
package top.valvarex.timemachine.app.util

internal fun FamilyMemberManager.showDeleteFailureToast() {
    ToastManager.showAlert(context, "家庭成员删除失败，请重试")
}
