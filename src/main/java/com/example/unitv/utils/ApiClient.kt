/*
 * Talks to two servers. registerDevice posts this device to the panel and stores the returned
 * playlists in SharedPreferences, AppCache and a file. loginPlaylist checks Xtream credentials and
 * stores the login in AppCache and a file, where CacheLoader and VodPlayerActivity later read it.
 * Both block on OkHttp's execute and turn any failure into null or false.
 */
package com.example.unitv.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.example.unitv.models.AppInfoModel
import com.example.unitv.models.UserInfo
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import preferences.AppPreferences

/** Blocking calls to the panel server and to a playlist's Xtream server; run them off the main thread. */
object ApiClient {
    private const val PANEL_API = "https://apps.media-host.example/app/api/"
    /** One client, with its connection pool, for the app's calls to these servers. */
    val client = OkHttpClient()

    /**
     * Posts device_id and type as a form. The callback always runs, on the calling thread: it gets
     * null when the request fails, the status is not 2xx or the body does not parse.
     */
    fun registerDevice(activity: Activity, deviceId: String, type: String, callback: (AppInfoModel?) -> Unit) {
        val prefs = AppPreferences(activity)
        val model = try {
            val body = FormBody.Builder().add("device_id", deviceId).add("type", type).build()
            val json = client.newCall(Request.Builder().url(PANEL_API + "register.php").post(body).build()).execute()
                .use { if (it.isSuccessful) it.body?.string() else null }
            json?.let { prefs.gson.fromJson(it, AppInfoModel::class.java) }
        } catch (e: Exception) {
            Log.e("ApiClient", "registerDevice: ${e.message}")
            null
        }
        if (model != null) {
            prefs.sharedPreferences.edit().putString("APP_INFO_MODEL", prefs.gson.toJson(model)).apply()
            AppCache.playlists = model.result
            AppDataCleaner.savePlaylists(activity, model.result)
        }
        callback(model)
    }

    /** The Xtream API's address on a playlist server for these credentials; actions append "&action=…". */
    fun playerApiUrl(baseUrl: String, username: String, password: String) =
        "${baseUrl}player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"

    /**
     * Returns true only when the answer is a JSON object whose user_info has auth "1"; a number 1
     * passes too, since optString renders it as "1". Only then is the login saved, so a false
     * result leaves any earlier login in place.
     */
    fun loginPlaylist(context: Context, baseUrl: String, username: String, password: String): Boolean {
        return try {
            // playerApiUrl form-encodes the credentials, so a username "a b" is sent as "a+b".
            // baseUrl must already end in "/".
            val json = client.newCall(Request.Builder().url(playerApiUrl(baseUrl, username, password)).build()).execute()
                .use { if (it.isSuccessful) it.body?.string() else null } ?: return false
            val userInfo = JSONObject(json).optJSONObject("user_info") ?: return false
            if (userInfo.optString("auth") != "1") return false
            val user = UserInfo(baseUrl, username, password)
            AppCache.userInfo = user
            AppDataCleaner.saveUserInfo(context, user)
            true
        } catch (e: Exception) {
            Log.e("ApiClient", "loginPlaylist: ${e.message}")
            false
        }
    }
}
