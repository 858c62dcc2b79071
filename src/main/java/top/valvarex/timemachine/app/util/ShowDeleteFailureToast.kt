package top.valvarex.timemachine.app.util

/**
 * Generic alert with no error detail.
 */
internal fun FamilyMemberManager.deleteFailureToastCoroutine() {
    ToastManager.showAlert(context, "家庭成员删除失败，请重试")
}
