package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

/**
 * 分析状态集合（Set<Long>）的Gson TypeToken
 */
private class AnalysisStateTypeToken : TypeToken<Set<Long>>()
