/*
 * Gson type token that keeps the generic Map<String, Any> type for parsing.
 */
package top.valvarex.timemachine.app.ui

import com.google.gson.reflect.TypeToken

class MapType : TypeToken<Map<String, Any>>()
