package top.valvarex.timemachine.app.util

/**
 * Same toast and text as deleteSuccessToastCoroutine.
 */
internal fun FamilyMemberManager.deleteSuccessNotifyCoroutine(){
    ToastManager.showSuccess(context, "家庭成员删除成功")
}
