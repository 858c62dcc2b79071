package top.valvarex.timemachine.app.model

import com.google.gson.annotations.SerializedName

/** 欢迎语接口（POST /GenerateWelcomeMessage）的请求体 */
data class WelcomeRequest(
    @SerializedName("children_info") val childrenInfo: List<ChildInfoForAPI>
)

/** 欢迎语接口返回的 data */
data class WelcomeMessageData(
    val welcome_text: String? = null,
    val recommended_questions: List<String>? = null
)

/** 缓存并展示的欢迎语 */
data class WelcomeResult(
    val welcomeText: String? = null
)
