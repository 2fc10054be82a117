/*
 * Each save serializes its value with Gson and overwrites one fixed file in filesDir. Each load
 * reads that file back through a TypeToken, so the list's element type survives. Every call blocks
 * on file I/O. clear deletes only these four files and leaves SharedPreferences untouched.
 */
package com.example.unitv.utils

import android.content.Context
import com.example.unitv.models.AppInfoModel
import com.example.unitv.models.Series
import com.example.unitv.models.UserInfo
import com.example.unitv.models.VodStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/** The catalog, login and playlists saved as plain JSON files in the app's private storage. */
object AppDataCleaner {
    private const val VOD = "vod_streams.json"
    private const val SERIES = "series.json"
    private const val USER = "user_info.json"
    private const val PLAYLISTS = "playlists.json"
    private val gson = Gson()

    fun saveVodStreams(context: Context, list: List<VodStream>) = save(context, VOD, list)
    fun saveSeries(context: Context, list: List<Series>) = save(context, SERIES, list)
    fun saveUserInfo(context: Context, user: UserInfo) = save(context, USER, user)
    fun savePlaylists(context: Context, list: List<AppInfoModel.UrlModel>) = save(context, PLAYLISTS, list)

    fun loadVodStreams(context: Context): List<VodStream>? = load(context, VOD, object : TypeToken<List<VodStream>>() {})
    fun loadSeries(context: Context): List<Series>? = load(context, SERIES, object : TypeToken<List<Series>>() {})
    fun loadUserInfo(context: Context): UserInfo? = load(context, USER, object : TypeToken<UserInfo>() {})
    fun loadPlaylists(context: Context): List<AppInfoModel.UrlModel>? =
        load(context, PLAYLISTS, object : TypeToken<List<AppInfoModel.UrlModel>>() {})

    /**
     * delete just returns false for a file that is absent, so clearing twice does not fail.
     */
    fun clear(context: Context) {
        listOf(VOD, SERIES, USER, PLAYLISTS).forEach { File(context.filesDir, it).delete() }
    }

    /**
     * writeText replaces the file's contents, so each save overwrites the previous one.
     */
    private fun save(context: Context, name: String, value: Any) {
        File(context.filesDir, name).writeText(gson.toJson(value))
    }

    // A missing or unreadable file reads as nothing saved.
    private fun <T> load(context: Context, name: String, type: TypeToken<T>): T? = try {
        val file = File(context.filesDir, name)
        // Gson parses an empty file to null, the same result as a missing file.
        if (file.exists()) gson.fromJson(file.readText(), type) else null
    } catch (e: Exception) {
        null
    }
}
