/*
 * Reports a null content type for every index, after first indexing items.
 */
package top.valvarex.timemachine.app.ui

/**
 * 列表项的内容类型：访问对应下标后固定返回 null。
 */
internal class ListItemLookup(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
