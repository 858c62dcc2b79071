/*
 * Reads a tag field that arrives as JSON null, an array of strings, or one comma-separated string,
 * and writes it back as an array or null. A string such as "a, b,,c" reads as [a, b, c]: pieces
 * are trimmed and empty ones dropped, and null entries inside an array are skipped.
 */
package top.valvarex.timemachine.app.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * USER_TAG 既可能是字符串数组，也可能是逗号分隔的字符串；统一读成 List<String>
 */
class UserTagAdapter : TypeAdapter<List<String>?>() {
    override fun write(out: JsonWriter, value: List<String>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginArray()
        value.forEach { out.value(it) }
        out.endArray()
    }

    override fun read(reader: JsonReader): List<String>? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_ARRAY -> {
                val list = mutableListOf<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.NULL) reader.nextNull() else list.add(reader.nextString())
                }
                reader.endArray()
                list
            }
            else -> reader.nextString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
    }
}
