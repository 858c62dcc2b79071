/*
 * Gives Gson a TypeToken whose target type is Any, the most general type.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

class ParseResponseResultTypeToken : TypeToken<Any>()
