// Stand-in for the Aliyun OSS object store and its STS token service, for runs on this machine
// (the real service can't be reached here). Mount it on a loopback com.sun.net.httpserver.HttpServer:
//   OssStandIn(bucket).mount(server)   // bucket = R.string.oss_bucket
// It answers the requests the OSS Android SDK sends for an IP endpoint (path style):
//   PUT /{bucket}/{key}   stores the body (in memory), 200 with ETag
//   GET|HEAD /{bucket}/{key}  returns the stored object, 404 NoSuchKey if none; the bucket root answers 200
//   GET /oss/sts          an STS token in the JSON form OSSAuthCredentialsProvider reads
// It does not check signatures.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OssStandIn(val bucket: String) {
    /** Stored objects by key (without the bucket). */
    val objects = ConcurrentHashMap<String, ByteArray>()

    fun mount(server: HttpServer, stsPath: String = "/oss/sts") {
        server.createContext("/$bucket/") { ex -> ex.responseHeaders.set("Connection", "close"); try { handleObject(ex) } finally { ex.close() } }
        server.createContext(stsPath) { ex -> ex.responseHeaders.set("Connection", "close"); try { handleSts(ex) } finally { ex.close() } }
    }

    private fun handleObject(ex: HttpExchange) {
        val key = ex.requestURI.path.removePrefix("/$bucket/")
        ex.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
        // DELETE gets 405 here, unlike OSS, which deletes the object.
        when (ex.requestMethod) {
            "PUT" -> {
                val body = ex.requestBody.readBytes()
                objects[key] = body
                val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02X".format(it) }
                ex.responseHeaders.add("ETag", "\"$md5\"")
                ex.sendResponseHeaders(200, -1)
            }
            "GET", "HEAD" -> {
                // Range headers are ignored and the whole object comes back with 200, unlike OSS,
                // which answers a valid range with 206.
                val body = if (key.isEmpty()) ByteArray(0) else objects[key]
                if (body == null) {
                    val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>" +
                        "<Message>The specified key does not exist.</Message></Error>"
                    ex.responseHeaders.add("Content-Type", "application/xml")
                    send(ex, 404, xml.toByteArray())
                } else {
                    send(ex, 200, body)
                }
            }
            else -> ex.sendResponseHeaders(405, -1)
        }
    }

    private fun handleSts(ex: HttpExchange) {
        val expiration = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + 3600_000))
        val json = """{"StatusCode":200,"AccessKeyId":"STS.standin","AccessKeySecret":"standin-secret",""" +
            """"SecurityToken":"standin-token","Expiration":"$expiration"}"""
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, 200, json.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}
