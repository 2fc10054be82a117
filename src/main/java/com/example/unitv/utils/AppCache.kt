/*
 * Process-wide mutable singletons. AppCache holds the lists that loaders fill and screens read,
 * AppFlags marks a finished catalog load, and CacheStore is a shared map. All of them last only as
 * long as the process.
 */
package com.example.unitv.utils

import com.example.unitv.models.AppInfoModel
import com.example.unitv.models.Category
import com.example.unitv.models.Series
import com.example.unitv.models.UserInfo
import com.example.unitv.models.VodStream

/** The catalog and login held in memory for the running app. */
object AppCache {
    var vodStreams: List<VodStream> = emptyList()
    var vodCategories: List<Category> = emptyList()
    var series: List<Series> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var liveStreams: List<Any> = emptyList()
    var liveCategories: List<Category> = emptyList()
    var playlists: List<AppInfoModel.UrlModel> = emptyList()
    var userInfo: UserInfo? = null
    var currentSelection: Any? = null
}

object AppFlags {
    /**
     * Volatile so that a write from CacheLoader's IO thread is seen by readers on other threads.
     */
    @Volatile var isLoaded = false
}

object CacheStore {
    /**
     * ConcurrentHashMap allows access from several threads without an outside lock, but it rejects
     * null keys and null values.
     */
    val items: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()
}
