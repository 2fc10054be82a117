/*
 * Shows the device's registration details and the playlists the server has assigned to it, and
 * turns a chosen playlist into a login. On creation it binds any AppInfoModel saved as JSON in
 * preferences, then asks ApiClient.registerDevice in the background for a fresh one and rebinds
 * only when its buildDeviceInfo fingerprint differs. Tapping a playlist parses the entry's M3U URL
 * into base URL, username and password, logs in through ApiClient.loginPlaylist and, on success,
 * stores the playlist's index and restarts the task at MainActivity. The startup registration and
 * playlist logins share the job field, so starting one cancels the other.
 */
package com.example.unitv.activities

import adapters.PlaylistAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.models.AppInfoModel
import com.example.unitv.utils.ApiClient
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.AppDataCleaner
import com.example.unitv.utils.AppFlags
import com.example.unitv.utils.CacheStore
import com.example.unitv.utils.DeviceMac
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import preferences.AppPreferences
import session.SessionHolder

class ChangePlaylistActivity : AppCompatActivity() {

    /**
     * Source of the saved AppInfoModel JSON and the gson that parses it, and where the chosen
     * playlist position is stored.
     */
    private lateinit var prefPanel: AppPreferences

    private lateinit var recyclerPlaylist: RecyclerView
    private lateinit var progressBar: ProgressBar

    private lateinit var txtMac: TextView
    private lateinit var txtKey: TextView
    private lateinit var txtVersion: TextView

    private lateinit var notiTitle: TextView
    private lateinit var notiContent: TextView
    private lateinit var strLink: TextView

    private lateinit var btnPay: Button
    private lateinit var btnWebsite: Button
    private lateinit var btnLogin: Button
    private lateinit var btnWhatsapp: Button

    private lateinit var qrWebView: WebView
    private lateinit var webLogo: WebView

    /**
     * Holds the latest coroutine started from onCreate or a playlist tap; each start cancels the
     * previous one first, and onDestroy cancels whatever is left.
     */
    private var job: Job? = null
    /**
     * Nullable so the adapter?.setItems calls are no-ops if binding runs before the adapter
     * exists.
     */
    private var adapter: PlaylistAdapter? = null

    /**
     * Device id sent to registerDevice: the trimmed MAC hex text, Base64-encoded.
     */
    private lateinit var deviceIdBase64: String
    private var appInfo: AppInfoModel? = null
    /**
     * Fingerprint of the last bound model. It starts empty, and a built fingerprint always
     * contains separators, so the first server reply always differs and is bound.
     */
    private var deviceInfo: String = ""
    /**
     * Last URL loaded into qrWebView, so rebinding with the same link does not reload the page.
     */
    private var lastQrUrl: String = ""

    companion object {
        const val defaultIndex = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_change_playlist)

        prefPanel = AppPreferences(this)

        recyclerPlaylist = findViewById(R.id.recyclerPlaylist)
        progressBar = findViewById(R.id.progressBar)

        txtMac = findViewById(R.id.txtMac)
        txtKey = findViewById(R.id.txtKey)
        txtVersion = findViewById(R.id.txtVersion)

        notiTitle = findViewById(R.id.notiTitle)
        notiContent = findViewById(R.id.notiContent)
        strLink = findViewById(R.id.strLink)

        btnPay = findViewById(R.id.btnPay)
        btnWebsite = findViewById(R.id.btnWebsite)
        btnLogin = findViewById(R.id.btnLogin)
        btnWhatsapp = findViewById(R.id.btnWhatsapp)

        qrWebView = findViewById(R.id.qrWebView)
        webLogo = findViewById(R.id.webLogo)

        qrWebView.settings.javaScriptEnabled = true
        webLogo.settings.javaScriptEnabled = true

        recyclerPlaylist.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Runs on the main dispatcher. It cancels the running job, including the startup
        // registration, so its late reply cannot rebind the screen during a login.
        adapter = PlaylistAdapter { item: AppInfoModel.UrlModel ->
            job?.cancel()
            job = lifecycleScope.launch {
                loginWithPlaylistUrl(item)
            }
        }

        recyclerPlaylist.adapter = adapter

        txtVersion.text = ""

        val deviceMacHex12 = DeviceMac.hex(this).trim()
        // NO_WRAP keeps the id on one line; a 12-character hex string encodes to 16 Base64
        // characters with no padding.
        deviceIdBase64 = Base64.encodeToString(deviceMacHex12.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        txtMac.text = DeviceMac.display(this)

        // Blank or unparsable JSON yields null, which shows the empty-state notice.
        val saved: AppInfoModel? = try {
            val json = prefPanel.sharedPreferences.getString("APP_INFO_MODEL", "") ?: ""
            if (json.isNotBlank()) prefPanel.gson.fromJson(json, AppInfoModel::class.java) else null
        } catch (_: Exception) {
            null
        }
        if (saved != null) {
            appInfo = saved
            // Seeding deviceInfo from the cached model means a server reply identical to it causes
            // no rebind.
            deviceInfo = buildDeviceInfo(saved)
            bindAppInfo(saved)
        } else {
            showEmptyState("Sem AppInfo salvo. Ative pelo MAC ou faça login manual.")
        }

        btnPay.visibility = View.GONE
        btnPay.text = "Atualizar"
        // This registration call is not stored in job, so neither a playlist tap nor onDestroy
        // cancels it.
        btnPay.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                sendDeviceInfo(this@ChangePlaylistActivity, false)
            }
        }
        btnWebsite.visibility = View.VISIBLE
        btnWebsite.text = "Site"

        try {
            btnLogin.visibility = View.VISIBLE
            btnLogin.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        } catch (e: Exception) {
            Log.e("ChangeActivity", "Botão de login não encontrado no XML: ${e.message}")
        }

        try {
            btnWhatsapp.visibility = View.VISIBLE
            btnWhatsapp.setOnClickListener {
                // The launch intent is null when the package is not installed, and then the tap
                // does nothing.
                packageManager.getLaunchIntentForPackage("com.whatsapp")?.let { startActivity(it) }
            }
        } catch (e: Exception) {
            Log.e("ChangeActivity", "Botão de Whatsapp não encontrado no XML: ${e.message}")
        }

        job?.cancel()
        // Startup registration runs on IO; isRefreshing is false, so caches are kept and the
        // screen is rebound only if the server data changed.
        job = lifecycleScope.launch(Dispatchers.IO) {
            sendDeviceInfo(this@ChangePlaylistActivity, false)
        }
    }

    override fun onDestroy() {
        job?.cancel()
        job = null
        super.onDestroy()
    }

    /**
     * Runs off the main thread. When isRefreshing is true it first clears cached session data on
     * the main thread and rebinds the reply even if its fingerprint is unchanged.
     */
    private suspend fun sendDeviceInfo(activity: ChangePlaylistActivity, isRefreshing: Boolean) {
        // LIMPA CACHE DA SESSÃO ANTERIOR
        if (isRefreshing) {
            withContext(Dispatchers.Main) {
                clearCache(activity)
            }
        }

        val manufacturer = Build.MANUFACTURER.lowercase()
        val typeClient: String = try {
            // Reports "tv" when the manufacturer or model matches these hardware strings or the UI
            // mode is television. Any exception while checking falls back to "mobile".
            val isAmazonHardware = manufacturer.contains("amazon") || Build.MODEL.contains("AFT")
            // The mask keeps only the UI mode type bits, dropping the night-mode bits, so the
            // comparison with UI_MODE_TYPE_TELEVISION is exact.
            val currentUiMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK

            if (isAmazonHardware || currentUiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
                "tv"
            } else {
                "mobile"
            }
        } catch (_: Exception) {
            "mobile"
        }
        // The callback's thread is not fixed, so all view and field updates hop to the UI thread.
        // A null model leaves the screen as it is.
        ApiClient.registerDevice(activity, activity.deviceIdBase64, typeClient) { model: AppInfoModel? ->
            activity.runOnUiThread {
                if (model != null) {
                    val info = buildDeviceInfo(model)
                    // Skipping unchanged replies avoids resetting the list and the notice text.
                    if (isRefreshing || info != activity.deviceInfo) {
                        activity.appInfo = model
                        activity.deviceInfo = info
                        activity.bindAppInfo(model)
                    }
                }
            }
        }
    }
    /**
     * Resets in-memory catalog caches, the loaded flag, stored app data, favorite ids and the held
     * session. A failure in the memory or flag group does not stop later groups, but a failure in
     * AppDataCleaner.clear skips the favorites and session steps.
     */
    private fun clearCache(activity: ChangePlaylistActivity) {
        // Limpa memória
        try {
            AppCache.liveCategories = emptyList()
            AppCache.liveStreams = emptyList()
            AppCache.vodCategories = emptyList()
            AppCache.vodStreams = emptyList()
            AppCache.seriesCategories = emptyList()
            AppCache.series = emptyList()
            AppCache.currentSelection = null
            CacheStore.items.clear()
        } catch (ignored: Exception) {}

        // Limpa flags
        try {
            AppFlags.isLoaded = false
        } catch (ignored: Exception) {}

        // Limpa dados salvos
        try {
            AppDataCleaner.clear(activity)

            // Limpa SharedPreferences de favoritos
            val prefs: SharedPreferences = activity.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
            // apply writes asynchronously; only the two favorite keys are removed and other
            // entries in this file stay.
            prefs.edit()
                .remove("FAVORITE_LIVE_IDS")
                .remove("FAVORITE_VOD_IDS")
                .apply()

            // Libera a instância mantida em memória
            try {
                // The session is released before its reference is dropped, so its resources are
                // freed rather than only unreferenced.
                SessionHolder.instance?.release()
                SessionHolder.instance = null
            } catch (ignored: Exception) {}

            Log.d("ChangePlaylist", "Cache limpo ao trocar playlist")

        } catch (e: Exception) {
            Log.w("ChangePlaylist", "Erro ao limpar cache: ${e.message}")
        }
    }
    /* =========================
       PLAYLIST -> LOGIN
    ========================= */

    private suspend fun loginWithPlaylistUrl(model: AppInfoModel.UrlModel) {
        // Reading url inside runCatching turns a failing or missing value into the blank case,
        // which shows a message and returns.
        val rawUrl = runCatching { model.url }.getOrDefault("")
        if (rawUrl.isBlank()) {
            runOnUiThread { showEmptyState("URL vazia.", replace = true) }
            return
        }

        // A null result means the URL lacked a host, a query, or a non-blank username or password.
        val info = parseM3uUrlSafe(rawUrl)
        if (info == null) {
            runOnUiThread { showEmptyState("Playlist inválida. Use login manual.", replace = true) }
            return
        }

        // Called on the main thread. It disables the list and buttons while the network call runs,
        // so a second tap cannot start a parallel login.
        setLoading(true)

        // loginPlaylist runs on IO; its Boolean alone decides between opening MainActivity and
        // showing the failure notice.
        val ok = withContext(Dispatchers.IO) {
            ApiClient.loginPlaylist(
                this@ChangePlaylistActivity,
                info.baseUrl,
                info.username,
                info.password
            )
        }

        setLoading(false)

        if (ok) {
            runCatching {
                // The stored position is the index in appInfo.result of the entry with the tapped
                // id: for ids [7, 9, 12], tapping 9 stores 1. If no entry matches, nothing is
                // stored.
                val idx = (appInfo?.result ?: emptyList())
                    .indexOfFirst { it.id == model.id }
                if (idx >= 0) prefPanel.sharedPreferences.edit().putInt("playlist_position", idx).apply()
            }

            val i = Intent(this, MainActivity::class.java)
            // Clearing the task means Back from MainActivity does not return to this screen.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
            finish()
        } else {
            runOnUiThread { showEmptyState("Falha ao autenticar lista de reproducao, Consulte seu suporte.", replace = true) }
        }
    }

    /**
     * Server base URL and credentials taken from a playlist URL's query.
     */
    data class PlaylistLogin(
        val baseUrl: String,
        val username: String,
        val password: String
    )

    private fun parseM3uUrlSafe( urlRaw: String): PlaylistLogin? {
        return try {
            val url = urlRaw.trim()
            val uri = URI(url)

            val scheme = uri.scheme ?: "http"
            val host = uri.host ?: return null
            val port = uri.port
            // URI reports an absent port as -1, so the base URL then has no port part.
            val portPart = if (port == -1) "" else ":$port"
            val baseUrl = "$scheme://$host$portPart/"

            val query = uri.query ?: return null
            // URI.getQuery returns decoded text. Pieces with no "=" or an empty key are dropped,
            // each value runs past the first "=", so password=x=y gives x=y, and toMap keeps the
            // last of duplicate keys.
            val params = query.split("&")
                .mapNotNull {
                    val idx = it.indexOf("=")
                    if (idx <= 0) null else it.substring(0, idx) to it.substring(idx + 1)
                }
                .toMap()

            val username = params["username"]?.trim().orEmpty()
            val password = params["password"]?.trim().orEmpty()

            if (username.isBlank() || password.isBlank()) return null
            PlaylistLogin(baseUrl, username, password)
        } catch (_: Exception) {
            null
        }
    }

    /* =========================
       BIND UI
    ========================= */

    private fun bindAppInfo( info: AppInfoModel) {
        // Each field read is wrapped in runCatching, so a null or failing field shows an empty or
        // fallback value instead of throwing.
        val mac = runCatching { info.mac_address }.getOrNull()
        val key = runCatching { info.device_key }.getOrNull()

        txtMac.text = mac ?: DeviceMac.display(this)
        txtKey.text = key ?: ""

        notiTitle.text = runCatching { info.note_title }.getOrNull().orEmpty()
        val content = runCatching { info.note_content }.getOrNull().orEmpty()
        notiContent.text = content

        val bottomLink = runCatching { info.qr_url_short }.getOrNull().orEmpty()
        strLink.text = bottomLink

        // Only http or https links are loaded; anything else hides the QR view.
        if (bottomLink.isNotBlank() && (bottomLink.startsWith("http://") || bottomLink.startsWith("https://"))) {
            qrWebView.visibility = View.VISIBLE
            if (bottomLink != lastQrUrl) {
                lastQrUrl = bottomLink
                runCatching { qrWebView.loadUrl(bottomLink) }
            }
        } else {
            qrWebView.visibility = View.GONE
        }

        webLogo.visibility = View.GONE

        val items = runCatching { info.result }.getOrDefault(emptyList())
        // Without replace, showEmptyState keeps a notice the server already sent and only fills
        // blank fields.
        if (items.isEmpty()) {
            showEmptyState("Ainda sem playlist para este MAC. Faça login manual ou aguarde.")
            adapter?.setItems(emptyList())
        } else {
            adapter?.setItems(items)

            // Default texts are used only where the server sent a blank title or content.
            if (notiTitle.text.toString().isBlank()) notiTitle.text = "Aproveite suas Listas Disponiveis Acima"
            if (notiContent.text.toString().isBlank()) notiContent.text = "Escolha uma playlist para entrar."
        }
    }

    /**
     * Sets the title only when it is blank. It always clears the list and shows the QR view, even
     * when no URL has been loaded into it.
     */
    private fun showEmptyState(message: String, replace: Boolean = false) {
        val currentTitle = notiTitle.text?.toString()?.trim().orEmpty()
        val currentContent = notiContent.text?.toString()?.trim().orEmpty()

        // Existing text, such as the server's notice, is kept unless replace is set, as it is for a failed
        // playlist login, whose message must show.
        if (currentTitle.isBlank()) notiTitle.text = "Nenhuma lista encontrada"
        if (replace || currentContent.isBlank()) notiContent.text = message

        adapter?.setItems(emptyList())
        qrWebView.visibility = View.VISIBLE
        webLogo.visibility = View.GONE
    }

    /**
     * Joins the displayed fields, the playlist count and each item's toString with "|" into a
     * string used only to detect changes. For example, mac AA, key k and two items a and b give
     * "AA|k|...|2|a,b".
     */
    private fun buildDeviceInfo(info: AppInfoModel): String {
        val mac = runCatching { info.mac_address }.getOrNull().orEmpty()
        val key = runCatching { info.device_key }.getOrNull().orEmpty()
        val exp = runCatching { info.expiredDate }.getOrNull().orEmpty()
        val title = runCatching { info.note_title }.getOrNull().orEmpty()
        val content = runCatching { info.note_content }.getOrNull().orEmpty()
        val link = runCatching { info.qr_url_short }.getOrNull().orEmpty()
        val items = runCatching { info.result }.getOrDefault(emptyList())
        val playlistCount = runCatching { items.size }.getOrDefault(0)
        val listNames = runCatching { items.joinToString(",") { it.toString() } }.getOrDefault("")
        return "$mac|$key|$exp|$title|$content|$link|$playlistCount|$listNames"
    }

    private fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        val enabled = !loading
        recyclerPlaylist.isEnabled = enabled
        btnPay.isEnabled = enabled
        btnWebsite.isEnabled = enabled
        // The isInitialized checks let this run even if those two buttons were never assigned.
        if (::btnLogin.isInitialized) btnLogin.isEnabled = enabled
        if (::btnWhatsapp.isInitialized) btnWhatsapp.isEnabled = enabled
    }

}
