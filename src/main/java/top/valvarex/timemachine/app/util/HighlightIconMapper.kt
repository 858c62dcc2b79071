/*
 * Maps highlight card titles to drawable resource names and looks up those names as resource IDs
 * at runtime. A caller's usual chain is mapTitleToHighlight followed by getDrawableIdByName.
 */
package top.valvarex.timemachine.app.util

import android.content.Context

/**
 * 亮点卡片标题与 drawable 资源名的集中映射工具
 */
object HighlightIconMapper {

    /**
     * 通过 drawable 资源名动态查找图片资源ID
     */
    fun getDrawableIdByName(context: Context, name: String): Int {
        // getIdentifier returns 0 when the app package has no drawable with this name, so callers
        // must be ready for 0.
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    /**
     * 将中文标题映射到 drawable 资源名
     * @param title 亮点卡片的中文标题
     * @return 对应的资源名（如 "highlight_clever_words"）；未知标题返回默认（"highlight_clever_words"）
     */
    fun mapTitleToHighlight(title: String): String {
        // Several titles share one name, and every unlisted title falls back to
        // highlight_clever_words, so a name is always returned.
        return when (title) {
            "妙语连珠" -> "highlight_clever_words"
            "萌言萌语" -> "highlight_clever_words"
            "领航时刻" -> "highlight_navigation_moment"
            "暖心时光" -> "highlight_warm_moment"
            "反思进步" -> "highlight_reflection_progress"
            "情绪怪兽" -> "highlight_emotional_monster"
            "天马行空" -> "highlight_creative_imagination"
            "逻辑天才" -> "highlight_logic_genius"
            "社交达人" -> "highlight_social_expert"
            "数趣奇缘" -> "highlight_math_fun"
            "逻辑奇才" -> "highlight_logic_genius"
            "暖心时刻" -> "highlight_warm_moment"
            "情感萌芽" -> "highlight_emotional_budding"
            else -> "highlight_clever_words"
        }
    }
}
