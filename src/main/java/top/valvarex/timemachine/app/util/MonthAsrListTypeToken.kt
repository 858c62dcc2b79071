package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.CalendarCachedEnvelope

/**
 * 月ASR列表缓存的Gson TypeToken
 */
private class MonthAsrListTypeToken : TypeToken<CalendarCachedEnvelope<List<ASRClassify>>>()
