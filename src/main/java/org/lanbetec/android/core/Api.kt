/*
 * Blocking HTTP client over HttpURLConnection that returns org.json objects. Every request goes
 * through open, which turns relative paths into full URLs, adds JSON and bearer headers from the
 * shared token, and writes any body. read then returns the body text on a 2xx status, or throws
 * ApiException with the server's "error" field or a generic message. get adds a URL-encoded query
 * string, while bytes skips read and returns the raw image bytes.
 */
package org.lanbetec.android.core

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {
    // 设置 og.api 把应用指向另一台后端(如本机的替身服务器)
    private val BASE = System.getProperty("og.api") ?: "https://art-api.example/api"

    /**
     * Shared mutable token; when it is blank, no Authorization header is sent.
     */
    var token: String = ""

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun open(
        path: String,
        method: String,
        body: String?,
        headers: Map<String, String> = emptyMap()
    ): HttpURLConnection {
        // Paths starting with "http" are used as they are; any other path is appended to BASE.
        val url = URL(if (path.startsWith("http")) path else "$BASE$path")
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.setRequestProperty("Accept", "application/json")
        if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        // 额外请求头须在写入请求体(即建立连接)之前设置
        headers.forEach { c.setRequestProperty(it.key, it.value) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        return c
    }

    private fun read(c: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not been sent yet.
        val code = c.responseCode
        val txt = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            val msg = try {
                JSONObject(txt).optString("error", "请求失败($code)")
            } catch (e: Exception) {
                "请求失败($code)"
            }
            throw ApiException(msg, code)
        }
        return txt
    }

    fun get(path: String, params: Map<String, String> = emptyMap()): JSONObject {
        // For example, params {q: "a b", p: "2"} give "?q=a+b&p=2", since URLEncoder encodes a
        // space as a plus sign.
        val qs = if (params.isEmpty()) "" else "?" + params.entries.joinToString("&") {
            "${enc(it.key)}=${enc(it.value)}"
        }
        return JSONObject(read(open(path + qs, "GET", null)))
    }

    fun post(path: String, json: JSONObject = JSONObject(), headers: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(read(open(path, "POST", json.toString(), headers)))

    fun patch(path: String, json: JSONObject): JSONObject =
        JSONObject(read(open(path, "PATCH", json.toString())))

    fun delete(path: String): JSONObject = JSONObject(read(open(path, "DELETE", null)))

    /** 字节流(图片等二进制) */
    fun bytes(path: String): ByteArray {
        val c = open(path, "GET", null)
        c.setRequestProperty("Accept", "image/*")
        val code = c.responseCode
        if (code !in 200..299) throw ApiException("图片加载失败($code)", code)
        return c.inputStream.use { it.readBytes() }
    }

    /** 图片绝对地址(/api/images/{id}) */
    fun absoluteImage(id: String) = "$BASE/images/$id"
}
