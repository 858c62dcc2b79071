/*
 * Gives Gson a module-internal TypeToken for a list of strings.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

class RecommendedQuestionsTypeToken internal constructor() : TypeToken<List<String>>()
