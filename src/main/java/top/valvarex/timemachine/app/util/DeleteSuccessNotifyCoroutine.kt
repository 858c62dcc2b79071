package top.valvarex.timemachine.app.util

/**
 * Same toast and text as showDeleteSuccessToast.
 */
internal fun FamilyMemberManager.deleteSuccessNotifyCoroutine(){
    ToastManager.showSuccess(context, "家庭成员删除成功")
}
