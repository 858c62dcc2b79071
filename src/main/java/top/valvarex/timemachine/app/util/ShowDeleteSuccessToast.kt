/*
 * Success toast confirming a family member was deleted, via ToastManager.
 */
package top.valvarex.timemachine.app.util

internal fun FamilyMemberManager.showDeleteSuccessToast() {
    ToastManager.showSuccess(context, "家庭成员删除成功")
}
