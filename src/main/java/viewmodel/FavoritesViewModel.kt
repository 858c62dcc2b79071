/*
 * Holds the server's favorites list for the current family member and keeps it in step with server
 * changes. loadFavorites replaces the list with page 1 and resets paging. onClassifySelected
 * appends later pages as the user nears the end. toggleFavorite, delete and uploadImage patch
 * single entries after their server call succeeds. State is exposed as read-only StateFlows.
 * nextPage and hasMore carry the paging position between calls, so a load-more before the first
 * load finds hasMore false and returns.
 */
package viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chat.addImageToClassify
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.model.ASRClassify
import top.valvarex.timemachine.app.model.ASRClassifyResponse
import top.valvarex.timemachine.app.model.syncClassifyFavoriteAsync
import top.valvarex.timemachine.app.model.syncDeleteToServer
import top.valvarex.timemachine.app.util.ApiConfig
import top.valvarex.timemachine.app.util.FamilyMemberManager
import top.valvarex.timemachine.app.util.ToastManager

/**
 * “我的收藏”：服务端的收藏记录（分页，按时间倒序），取消收藏与删除
 */
class FavoritesViewModel : ViewModel() {

    private val tag = "FavoritesViewModel"
    private val gson = Gson()

    private val _classifies = MutableStateFlow<List<ASRClassify>>(emptyList())
    val classifies: StateFlow<List<ASRClassify>> = _classifies.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _playlistMenuVisible = MutableStateFlow(false)
    val playlistMenuVisible: StateFlow<Boolean> = _playlistMenuVisible.asStateFlow()

    /**
     * Page to request next. loadFavorites sets it to 2, and each successful load-more advances it
     * by one.
     */
    private var nextPage = 1

    private suspend fun fetchPage(context: Context, page: Int): Pair<List<ASRClassify>, Int> {
        val familyId = FamilyMemberManager.getInstance(context).getCurrentFamilyId()
        // The current family ID is sent as user_id. The page size is fixed at PAGE_SIZE.
        val url = ApiConfig.getBaseUrl() + ApiConfig.PATH_CLASSIFY_FAVORITES + "?user_id=$familyId&page=$page&page_size=$PAGE_SIZE"
        val (bytes, code) = ApiConfig.fetchBytes(url, "GET", context = context)
        val response = gson.fromJson(String(bytes, Charsets.UTF_8), ASRClassifyResponse::class.java)
        // The body is parsed before the status check so a server message can be shown. With a null
        // response the status-code text is used instead.
        if (code != 200 || response == null || !response.isSuccess()) {
            throw Exception(response?.message ?: "加载收藏失败，状态码: $code")
        }
        // The page's records, together with the total page count that drives hasMore.
        return response.data to response.totalPages
    }

    fun loadFavorites(context: Context) {
        viewModelScope.launch {
            _loading.value = true
            try {
                val (list, totalPages) = fetchPage(context, 1)
                _classifies.value = list
                nextPage = 2
                // For example, totalPages 1 gives hasMore false and no further loads. totalPages 3
                // gives true.
                _hasMore.value = totalPages > 1
            } catch (e: Exception) {
                Log.e(tag, "加载收藏失败: ${e.message}")
                ToastManager.showFailure(context, e.message ?: "加载收藏失败")
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * 翻到某张卡片：接近已加载的末尾时加载下一页
     */
    fun onClassifySelected(context: Context, item: ASRClassify) {
        // -1 when the item is not in the list.
        val index = _classifies.value.indexOfFirst { it.id == item.id }
        // Loads only near the end, when nothing else is loading and more pages exist. With 20
        // records loaded, indexes 17 to 19 trigger a load and index 16 returns.
        if (index < _classifies.value.size - 3 || _loadingMore.value || !_hasMore.value) return
        // Set before launching, so a second selection arriving before the coroutine runs sees the
        // flag and returns.
        _loadingMore.value = true
        viewModelScope.launch {
            try {
                val (list, totalPages) = fetchPage(context, nextPage)
                // distinctBy keeps the first copy, so a record that moved onto the next page
                // between requests is not shown twice.
                _classifies.value = (_classifies.value + list).distinctBy { it.id }
                // Example: fetching page 2 of 3 leaves hasMore true and nextPage 3. Page 3 of 3
                // sets hasMore false. On failure nextPage stays, so the same page is retried on
                // the next trigger.
                _hasMore.value = nextPage < totalPages
                nextPage++
            } catch (e: Exception) {
                Log.e(tag, "加载更多收藏失败: ${e.message}")
            } finally {
                _loadingMore.value = false
            }
        }
    }

    /**
     * 切换收藏；取消收藏的记录从列表中移除
     */
    fun toggleFavorite(context: Context, item: ASRClassify) {
        viewModelScope.launch {
            // The sync runs on a copy. The list and toast below follow the copy's isFavorite after
            // the call, not the requested value.
            val updated = item.copy()
            val result = updated.syncClassifyFavoriteAsync(context, !item.isFavorite)
            if (result.isSuccess) {
                _classifies.value = if (updated.isFavorite) {
                    _classifies.value.map { if (it.id == item.id) updated else it }
                } else {
                    // Unfavorited records drop out because this screen lists favorites only.
                    _classifies.value.filter { it.id != item.id }
                }
                ToastManager.showSuccess(context, if (updated.isFavorite) "已收藏" else "已取消收藏")
            } else {
                ToastManager.showFailure(context, result.exceptionOrNull()?.message ?: "操作失败")
            }
        }
    }

    /**
     * Deletes on the server through a copy. The record leaves the list only if that call succeeds.
     */
    fun delete(context: Context, item: ASRClassify) {
        viewModelScope.launch {
            val result = item.copy().syncDeleteToServer(context)
            if (result.isSuccess) {
                _classifies.value = _classifies.value.filter { it.id != item.id }
                ToastManager.showSuccess(context, "删除成功")
            } else {
                ToastManager.showFailure(context, result.exceptionOrNull()?.message ?: "删除失败")
            }
        }
    }

    /**
     * 给收藏的记录加一张图片（与记录页同一上传），完成后回调记录的图片数
     */
    fun uploadImage(context: Context, item: ASRClassify, imageFile: File, onComplete: (Int) -> Unit) {
        viewModelScope.launch {
            // Starts from the list's current copy so images added earlier are kept. Falls back to
            // item if the record is no longer listed.
            val current = _classifies.value.find { it.id == item.id } ?: item
            val updated = addImageToClassify(context, current, imageFile)
            if (updated != null) _classifies.value = _classifies.value.map { if (it.id == item.id) updated else it }
            // The local file is deleted whether or not the upload succeeded.
            imageFile.delete()
            // Reports the new image count on success, otherwise the count before the attempt.
            // Reports 0 when image is null.
            onComplete((updated ?: current).image?.size ?: 0)
        }
    }

    fun setPlaylistMenuVisible(visible: Boolean) {
        _playlistMenuVisible.value = visible
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
