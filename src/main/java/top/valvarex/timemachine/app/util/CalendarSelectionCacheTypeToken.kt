/*
 * Gives Gson a TypeToken for CalendarSelectionCache that only this module can construct.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.CalendarSelectionCache

class CalendarSelectionCacheTypeToken internal constructor() : TypeToken<CalendarSelectionCache>()
