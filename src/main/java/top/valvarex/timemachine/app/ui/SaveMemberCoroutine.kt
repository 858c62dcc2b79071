/*
 * Saves a family member from form state. It marks the save as submitting, merges the tags, formats
 * the birthday and uploads voice prints only when one has changed. It then updates the existing
 * member or creates a new one through the manager. Every outcome of that call shows a toast:
 * success calls onDone and leaves submitting true, while each failure path sets submitting back to
 * false. Only submitting is written; every other state is only read.
 */
package top.valvarex.timemachine.app.ui

import android.util.Log
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.DateFormatter
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager

/**
 * 保存成员的挂起逻辑：收集表单数据，必要时上传声纹。
 */
internal suspend fun saveMember(
    member: FamilyMember?,
    manager: FamilyMemberManager,
    isEdit: Boolean,
    context: android.content.Context,
    onDone: () -> Unit,
    submitting: androidx.compose.runtime.MutableState<Boolean>,
    attentionTags: androidx.compose.runtime.MutableState<List<String>>,
    tagsText: androidx.compose.runtime.MutableState<String>,
    birthdayDate: androidx.compose.runtime.MutableState<java.util.Date?>,
    voiceFeatures: androidx.compose.runtime.MutableState<List<String>>,
    voicePrint1: androidx.compose.runtime.MutableState<String?>,
    voicePrint2: androidx.compose.runtime.MutableState<String?>,
    voicePrint3: androidx.compose.runtime.MutableState<String?>,
    introductionText: androidx.compose.runtime.MutableState<String>,
    nickname: androidx.compose.runtime.MutableState<String>,
    role: androidx.compose.runtime.MutableState<String>
) {
    // Set before any work, so the caller can see that a save is running for the whole suspend
    // call.
    submitting.value = true

    // 合并关注标签与额外标签，去重并按逗号拼接
    val merged = ArrayList<String>().apply {
        addAll(attentionTags.value)
        tagsText.value.split(",").forEach { part ->
            val t = part.trim()
            if (t.isNotEmpty()) add(t)
        }
    }
    // Distinct keeps the first occurrence in order: attention [A, B] with text " B, C,," merges to
    // [A, B, B, C] and joins as "A,B,C".
    val unique = merged.distinct()
    val finalTagsText = unique.joinToString(",")

    val birthdayStr = birthdayDate.value?.let { DateFormatter.formatDate(it) }

    // 默认使用已有的声纹特征
    val userVoice = voiceFeatures.value
    val vp1 = voicePrint1.value
    val vp2 = voicePrint2.value
    val vp3 = voicePrint3.value

    // 只有当这三个声纹都是 null 或与原始成员一致时，不调用上传接口
    val originalVp1 = member?.voicePrint1
    val originalVp2 = member?.voicePrint2
    val originalVp3 = member?.voicePrint3

    // A null print counts as unchanged. For a new member the originals are all null, so any
    // non-null print, even an empty one, leads to the upload branch.
    val nothingChanged = ((vp1 == originalVp1 || vp1 == null)
            && (vp2 == originalVp2 || vp2 == null)
            && (vp3 == originalVp3 || vp3 == null))

    val voiceFeatureList: List<String> = if (!nothingChanged) {
        // 有任何已变更的声纹才尝试上传
        try {
            val nickNameVal = nickname.value
            val introduction = introductionText.value
            // 使用人名和标签拼成唯一标识（若标签非空）
            val uniqueUserId = if (introduction.isNotEmpty()) "${nickNameVal}_${introduction}" else nickNameVal
            // 收集所有非空声纹
            val samples = ArrayList<String>()
            vp1?.let { if (it.isNotEmpty()) samples.add(it) }
            vp2?.let { if (it.isNotEmpty()) samples.add(it) }
            vp3?.let { if (it.isNotEmpty()) samples.add(it) }
            // Empty strings are skipped, so if every print is empty the existing features are kept
            // and nothing is uploaded.
            if (samples.isNotEmpty()) {
                manager.uploadVoicePrints(uniqueUserId, samples)
            } else {
                userVoice
            }
        } catch (e: Exception) {
            Log.e("AddMemberView", "获取声纹特征失败: ${e.message}")
            userVoice
        }
    } else {
        userVoice
    }

    try {
        // Edit mode without a member falls through to creation.
        if (isEdit && member != null) {
            // Empty introduction, role and tag text become null, and the avatar is carried over
            // from the existing member.
            val result = manager.updateFamilyMember(
                member = member,
                nickname = nickname.value,
                tag = introductionText.value.takeIf { it.isNotEmpty() },
                birthday = birthdayStr,
                relation = role.value.takeIf { it.isNotEmpty() },
                tags = finalTagsText.takeIf { it.isNotEmpty() },
                avatar = member.avatar,
                voicePrint1 = vp1,
                voicePrint2 = vp2,
                voicePrint3 = vp3,
                voiceFeatures = voiceFeatureList
            )

            // The update returns a Result: success closes through onDone, while failure shows its
            // message and resets submitting.
            result.fold(
                onSuccess = {
                    ToastManager.showSuccess(context, "家庭成员更新成功")
                    onDone()
                },
                onFailure = { e: Throwable ->
                    ToastManager.showAlert(context, "更新失败: ${e.message}")
                    submitting.value = false
                }
            )
        } else {
            val res = manager.createNewFamilyMemberWithExtras(
                name = nickname.value,
                tag = introductionText.value.takeIf { it.isNotEmpty() },
                birthday = birthdayStr,
                relation = role.value.takeIf { it.isNotEmpty() },
                tags = finalTagsText.takeIf { it.isNotEmpty() },
                voicePrint1 = vp1,
                voicePrint2 = vp2,
                voicePrint3 = vp3,
                voiceFeatures = voiceFeatureList
            )
            // The create call signals failure by returning null, not by throwing.
            if (res != null) {
                ToastManager.showSuccess(context, "家庭成员添加成功")
                onDone()
            } else {
                ToastManager.showAlert(context, "添加家庭成员失败")
                submitting.value = false
            }
        }
    } catch (e: Exception) {
        // Reached when either manager call throws; the error message is shown and submitting is
        // reset.
        ToastManager.showAlert(context, "操作失败: ${e.message}")
        submitting.value = false
    }
}
