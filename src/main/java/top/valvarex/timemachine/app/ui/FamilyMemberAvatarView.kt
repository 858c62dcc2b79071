/*
 * Draws a circular avatar for a speaker string by looking it up in the family member list that
 * FamilyMemberManager publishes through membersFlow. The input is split on underscores into a role
 * part and an optional nickname part, which are matched against that list. The matched member, or
 * the parsed role when nothing matches, decides the fallback drawable. A non-empty avatar on the
 * matched member is loaded by Coil with that drawable as placeholder and error image; otherwise
 * the drawable is shown directly. A new member list or a new input recomputes the match.
 */
package top.valvarex.timemachine.app.ui

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.compose.DrawableIds
import top.valvarex.timemachine.app.model.FamilyMember
import top.valvarex.timemachine.app.util.FamilyMemberManager

/**
 * 家庭成员头像视图
 * 根据speakerOrUserName匹配family_list中的成员信息
 * 如果成员设置了avatar，用coil加载；否则使用默认头像(DrawableIds)
 *
 * 匹配规则：
 * 1. 如果输入为“角色_昵称”，按角色或昵称精确匹配
 * 2. 如果输入为“角色”，按角色模糊匹配
 *
 * @param speakerOrUserName 发言者或用户名（如"老爸_张三"或"老爸"）
 * @param size 头像大小
 * @param modifier 修饰符
 */
@Composable
fun FamilyMemberAvatarView(
    speakerOrUserName: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val familyMemberManager = remember { FamilyMemberManager.getInstance(context) }
    val members by familyMemberManager.membersFlow.collectAsState()

    // Only the first two parts are kept: "老爸_张三" gives ("老爸", "张三"), "a_b_c" drops "c", and input
    // without an underscore becomes (whole string, null).
    val (inputRolePart, inputNicknamePart) = remember(speakerOrUserName) {
        val parts = speakerOrUserName.split("_")
        if (parts.size >= 2) parts[0] to parts[1] else speakerOrUserName to null
    }

    // 匹配逻辑：优先精确匹配，其次模糊匹配
    val member = remember(members, speakerOrUserName, inputRolePart, inputNicknamePart) {
        // An equal role or nickname anywhere in the list wins; only when no member has one is the
        // first member whose role the input contains taken.
        val found: FamilyMember? = members.find { m ->
            // 1. 精确匹配：角色相同，或输入为 角色_昵称 且昵称相同
            if (m.role == inputRolePart || (!inputNicknamePart.isNullOrEmpty() && !m.nickname.isNullOrEmpty() && m.nickname == inputNicknamePart)) {
                // A nickname only counts when both sides are non-empty, so two blank nicknames
                // never match each other.
                true
            } else if (!m.nickname.isNullOrEmpty() && inputRolePart == m.nickname) {
                // 2. 输入为昵称本身（极端情况）
                true
            } else {
                false
            }
        } ?: members.find { m ->
            // 3. 输入为角色本身，模糊匹配
            speakerOrUserName.contains(m.role)
        }
        // These logs run only when the remembered match is recomputed, that is, when the members
        // or the input change, not on every recomposition.
        Log.d("FamilyMemberAvatarView", "Input: $speakerOrUserName, Parsed: role=$inputRolePart, nick=$inputNicknamePart")
        Log.d("FamilyMemberAvatarView", "Matched Member: ${found?.role} ${found?.nickname}, avatar: ${found?.avatar}")
        found
    }

    // 获取默认头像资源ID
    val defaultAvatarRes = remember(inputRolePart, member) { getRoleAvatarRes(member?.role ?: inputRolePart) }

    // Clipping before the border keeps the image inside the circle, and the border is then drawn
    // along that same circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .border(1.dp, Color(0xFFE5E5EA), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // A null member gives a null avatar and so takes the static-image branch below.
        if (!member?.avatar.isNullOrEmpty()) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(member?.avatar)
                    .crossfade(true)
                    .placeholder(defaultAvatarRes)
                    .error(defaultAvatarRes)
                    .build(),
                contentDescription = speakerOrUserName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        } else {
            Image(
                painter = painterResource(defaultAvatarRes),
                contentDescription = speakerOrUserName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        }
    }
}





/**
 * 根据角色获取默认头像资源ID
 */
private fun getRoleAvatarRes(role: String): Int {
    // Branches are tested top to bottom and the first hit wins, so "女儿宝宝" yields the daughter
    // drawable and "爸爸妈妈" yields the father drawable.
    return when {
        role.contains("女儿") || role.contains("女孩") || role.contains("女童") -> DrawableIds.DEFAULT_DAUGHTER_AVATAR_RES
        role.contains("儿子") || role.contains("男孩") || role.contains("男童") -> DrawableIds.DEFAULT_SON_AVATAR_RES
        role.contains("爸爸") || role.contains("父亲") || role.contains("老爸") -> DrawableIds.DEFAULT_FATHER_AVATAR_RES
        role.contains("妈妈") || role.contains("母亲") || role.contains("老妈") -> DrawableIds.DEFAULT_MOTHER_AVATAR_RES
        role.contains("爷爷") || role.contains("外公") || role.contains("姥爷") -> DrawableIds.DEFAULT_GRANDPA_AVATAR_RES
        role.contains("奶奶") || role.contains("外婆") || role.contains("姥姥") -> DrawableIds.DEFAULT_GRANDMA_AVATAR_RES
        // "宝宝" maps to the son drawable; any role matching no keyword, for example "姐姐", gets the
        // baby drawable.
        role.contains("宝宝") -> DrawableIds.DEFAULT_SON_AVATAR_RES
        else -> DrawableIds.DEFAULT_BABY_AVATAR_RES
    }
}
