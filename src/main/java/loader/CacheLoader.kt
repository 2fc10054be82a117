/*
 * Fetches four Xtream lists in order. Only when all four succeed does it replace AppCache, write
 * the movie and series lists to disk and set AppFlags.isLoaded. Then, on the main thread, it
 * pushes the lists to MainActivity and signals its view model. A single failure leaves every
 * cached and saved value untouched.
 */
package loader

import android.util.Log
import app.loader.CoresConfigLoader
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.Category
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream
import com.example.unitv.utils.ApiClient
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.AppDataCleaner
import com.example.unitv.utils.AppFlags
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Loads the logged-in playlist's catalog into AppCache, onto disk and onto the home screen. Run it on IO. */
class CacheLoader(private val activity: MainActivity) {
    private val gson = Gson()

    suspend fun load() {
        // With no login in memory or on disk there is nothing to fetch, and load returns at once.
        val user = AppCache.userInfo ?: AppDataCleaner.loadUserInfo(activity) ?: return
        val base = ApiClient.playerApiUrl(user.serverUrl, user.username, user.password) + "&action="
        val vodCategories: List<Category>
        val vodStreams: List<VodStream>
        val seriesCategories: List<Category>
        val series: List<Series>
        // The vals are assigned inside try so that AppCache is written only after all four
        // responses have parsed.
        try {
            vodCategories = fetch(base + "get_vod_categories", object : TypeToken<List<Category>>() {})
            vodStreams = fetch(base + "get_vod_streams", object : TypeToken<List<VodStream>>() {})
            seriesCategories = fetch(base + "get_series_categories", object : TypeToken<List<Category>>() {})
            series = fetch(base + "get_series", object : TypeToken<List<Series>>() {})
        } catch (e: Exception) {
            // A failed fetch leaves the saved catalog and the screen as they are.
            Log.e("CacheLoader", "Erro ao carregar catálogo: ${e.message}")
            return
        }
        AppCache.userInfo = user
        AppCache.vodCategories = vodCategories
        AppCache.vodStreams = vodStreams
        AppCache.seriesCategories = seriesCategories
        AppCache.series = series
        // Only movies and series are saved to disk; categories live in AppCache alone.
        AppDataCleaner.saveVodStreams(activity, vodStreams)
        AppDataCleaner.saveSeries(activity, series)
        AppFlags.isLoaded = true

        // LiveData's value setter and the activity's views must be used on the main thread.
        withContext(Dispatchers.Main) {
            activity.movies = vodStreams
            activity.series = series
            activity.viewModel.updates.value = Unit
            // The spotlight is refreshed only while currentItem is null, so an item already shown
            // stays in place.
            if (activity.currentItem == null) activity.refreshSpotlight()
            CoresConfigLoader(activity, 1).invoke()
        }
    }

    private fun <T> fetch(url: String, type: TypeToken<T>): T {
        ApiClient.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            // A 2xx response whose body Gson reads as null, such as an empty one, also throws, and
            // load treats it as a failed fetch.
            return gson.fromJson(response.body!!.string(), type) ?: throw java.io.IOException("resposta vazia")
        }
    }
}
