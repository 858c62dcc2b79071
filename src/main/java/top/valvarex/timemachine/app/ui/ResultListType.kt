/*
 * Gson type token that keeps the generic List<ASRResult> type for parsing.
 */
package top.valvarex.timemachine.app.ui

import com.google.gson.reflect.TypeToken
import top.valvarex.timemachine.app.model.ASRResult

class ResultListType : TypeToken<List<ASRResult>>()
