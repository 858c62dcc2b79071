/*
 * Gives Gson a module-internal TypeToken for ReportCachedData.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.ReportCachedData

class ReportCachedDataTypeToken internal constructor() : TypeToken<ReportCachedData>()
