/*
 * Local preferences over SharedPreferences: the saved token, the cached /me response, appearance
 * choices, safe browse, a per-install device id and plain string values such as the drafts array.
 * init must run before anything reads them (MainActivity calls it first thing).
 */
package org.lanbetec.android.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Prefs {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) { sp = ctx.getSharedPreferences("og_prefs", Context.MODE_PRIVATE) }

    fun str(key: String): String = sp.getString(key, "") ?: ""
    fun setStr(key: String, v: String) = sp.edit().putString(key, v).apply()

    fun token() = str("token")
    fun setToken(t: String) = setStr("token", t)
    fun clearToken() = sp.edit().remove("token").apply()

    fun style(): String = sp.getString("style", "md3") ?: "md3"
    fun setStyle(v: String) = setStr("style", v)
    fun dark(): String = sp.getString("dark", "system") ?: "system"
    fun setDark(v: String) = setStr("dark", v)
    fun palette() = str("palette")
    fun setPalette(v: String) = setStr("palette", v)
    fun watermark() = sp.getBoolean("watermark", false)
    fun setWatermark(v: Boolean) = sp.edit().putBoolean("watermark", v).apply()
    fun safeBrowse() = sp.getBoolean("safeBrowse", true)
    fun setSafeBrowse(v: Boolean) = sp.edit().putBoolean("safeBrowse", v).apply()

    fun userJson() = str("userJson")
    fun setUserJson(v: String) = setStr("userJson", v)
    fun clearUserJson() = sp.edit().remove("userJson").apply()

    /** 本机安装标识(游客账号按它登录),首次读取时生成。 */
    fun deviceId(): String = str("deviceId").ifBlank { UUID.randomUUID().toString().also { setStr("deviceId", it) } }
}
