/*
 * Sorts files newest first by modification time; missing files read as 0 and sort last.
 */
package top.valvarex.timemachine.app.util

import java.io.File

internal class FileNewestFirstComparator : Comparator<File> {
    // 按最后修改时间降序排序，最新文件排在前面
    override fun compare(first: File, second: File): Int = second.lastModified().compareTo(first.lastModified())
}
