/*
 * Turns a record ID into a URL-safe token: its decimal text is AES-encrypted in ECB mode under the
 * key from ApiConfig, then Base64-encoded with no padding or line breaks.
 */
package top.valvarex.timemachine.app.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 分享链接中的记录 ID 加密：AES（密钥来自资源 share_id_key，16 字节），结果为 URL 安全的 Base64。
 */
object ClassifyIdEncryptor {
    /** 加密记录 ID；失败时返回空字符串 */
    fun encryptId(id: Int): String {
        return try {
            // AES accepts only 16, 24 or 32 key bytes. Any other UTF-8 length makes init throw,
            // and the catch then returns the empty string.
            val key = SecretKeySpec(ApiConfig.getShareIdKey().toByteArray(Charsets.UTF_8), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val bytes = cipher.doFinal(id.toString().toByteArray(Charsets.UTF_8))
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (e: Exception) {
            AppLogger.logError("ClassifyIdEncryptor", "加密ID失败", e)
            ""
        }
    }
}
