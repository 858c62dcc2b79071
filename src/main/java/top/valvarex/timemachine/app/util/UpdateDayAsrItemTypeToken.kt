package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.CalendarCachedEnvelope

/**
 * 更新日ASR项目时使用的Gson TypeToken
 */
private class UpdateDayAsrItemTypeToken : TypeToken<CalendarCachedEnvelope<List<ASRClassify>>>()
