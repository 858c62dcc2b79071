/*
 * Gives Gson a TypeToken describing the FamilySearchResponse type, constructible from anywhere.
 */
package top.valvarex.timemachine.app.util

import com.google.gson.reflect.TypeToken

import top.valvarex.timemachine.app.model.FamilySearchResponse

class FamilySearchResponseTypeToken : TypeToken<FamilySearchResponse>()
