/*
 * Builds a TV-style home screen with four parts: a spotlight that shows a random movie or series,
 * two horizontal rows of top-rated posters, a side navigation panel that widens on focus, and a
 * list of games read from a JSON feed. onCreate binds the views, wires the adapters and listeners,
 * and fills the movies and series lists from AppCache or from saved copies. It then starts the
 * games download and posts one spotlight refresh. Spotlight fields are filled first from the
 * catalog item and may then be overwritten by TMDB lookups run on IO coroutines. Metadata and
 * synopsis results are applied on the main thread only if titleView still shows the same title.
 * Artwork and metadata are cached per lowercased title in ConcurrentHashMaps that last as long as
 * the activity.
 */
package com.example.unitv.activities

import adapter.PosterAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.AppDataCleaner
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import java.io.IOException
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loader.CacheLoader
import okhttp3.OkHttpClient
import okhttp3.Request
import tmdb.TmdbMetadata
import viewmodel.MainViewModel

class MainActivity : AppCompatActivity() {

    /**
     * Each emission of viewModel.updates rebuilds both poster rows from the movies and series
     * fields, not from AppCache directly.
     */
    val viewModel: MainViewModel by viewModels()
    companion object {

        // Turns minutes into hour and minute text, and zero or negative input gives a dash.
        // Example: 135 gives h=2 and m=15, so "2h 15m"; 120 gives "2h"; 45 gives "45m".
        fun formatDuration(minutes: Int): String {
            if (minutes <= 0) return "—"
            val h = minutes / 60
            val m = minutes % 60
            return when {
                h > 0 && m > 0 -> "${h}h ${m}m"
                h > 0 -> "${h}h"
                else -> "${m}m"
            }
        }

        // Returns true for blank text and for any trimmed text that both starts and ends with a
        // brace. Text that contains quoted count and hash keys also counts, as does text that
        // starts with a brace and mentions count and hash even without a closing brace. Callers
        // use this to reject genre values that carry JSON instead of a name.
        fun isPlaceholderJson(s: String): Boolean {
            val t = s.trim()
            if (t.isBlank()) return true
            if (t.startsWith("{") && t.endsWith("}")) return true
            if (t.contains("\"count\"") && t.contains("\"hash\"")) return true
            return t.contains("count") && t.contains("hash") && t.startsWith("{")
        }

        // False for null, empty or whitespace, the literal "null" in any case, and a lone dash or
        // em dash. The dash values are the ones resetDetailFields writes, so a catalog field
        // holding a dash is treated as empty.
        fun hasText(v: String?): Boolean {
            val t = v?.trim()
            return !t.isNullOrEmpty() && !t.equals("null", ignoreCase = true) && t != "—" && t != "-"
        }

        // Matches only the eight side-panel button ids. The category cards share the same focus
        // listener, but their ids are not in this set, so focusing a card never expands the panel.
        fun isNavButtonId(id: Int): Boolean {
            return id == R.id.viewFilmes ||
                id == R.id.viewSeries ||
                id == R.id.viewCanais ||
                id == R.id.viewProgramacao ||
                id == R.id.viewGridFilmes ||
                id == R.id.viewBuscaAvancada ||
                id == R.id.viewFavoritos ||
                id == R.id.viewConfiguracoes
        }

        // A null view does nothing. A null or empty url sets the fallback drawable directly,
        // without Picasso. Otherwise Picasso loads the url, with the same drawable as placeholder
        // and error image. isBackdrop picks the wide background drawable or the vertical cover
        // drawable.
        fun loadImage(url: String?, view: ImageView?, isBackdrop: Boolean) {
            if (view == null) return
            if (url.isNullOrEmpty()) {
                if (isBackdrop) view.setImageResource(R.drawable.fundo_sem_capa)
                else view.setImageResource(R.drawable.sem_capa_vertical)
            } else {
                val bRequest = Picasso.get().load(url)
                if (isBackdrop) {
                    bRequest.placeholder(R.drawable.fundo_sem_capa)
                    bRequest.error(R.drawable.fundo_sem_capa)
                    bRequest.into(view)
                } else {
                    bRequest.placeholder(R.drawable.sem_capa_vertical)
                    bRequest.error(R.drawable.sem_capa_vertical)
                    bRequest.into(view)
                }
            }
        }

        // NFD decomposition splits accented letters into a base letter plus combining marks
        // (\p{Mn}), which are then removed. The result is uppercased with Locale.ROOT so the
        // outcome does not depend on the device language. Example: "Ação" becomes "ACAO".
        fun stripAccents(text: String): String {
            val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
            val pattern = Pattern.compile("\\p{Mn}+")
            return pattern.matcher(normalized).replaceAll("").uppercase(Locale.ROOT)
        }

        // Example: "Globo HD (SP)" is stripped to "GLOBO HD (SP)", the quality word is replaced by
        // a space, punctuation runs become spaces, spaces collapse, and the trim leaves "GLOBO
        // SP". Because of the word boundaries, "HDTV" keeps its letters.
        fun cleanTitle(raw: String): String {
            val upper = stripAccents(raw)
            var cleaned = Pattern.compile("\\b(?:SD|HD|FHD|UHD|4K|H264|H265|HEVC|PPV|YOUTUBE|LIVE|VIVO)\\b").matcher(upper).replaceAll(" ")
            cleaned = Pattern.compile("[^A-Z0-9]+").matcher(cleaned).replaceAll(" ")
            cleaned = Pattern.compile("\\s+").matcher(cleaned).replaceAll(" ")
            return cleaned.trim()
        }

        // A year in parentheses at the end wins; otherwise a bare year at the end is taken. Only
        // years from 1900 to 2099 match. Example: "Matrix Dublado (1999)" gives year 1999 and
        // title "Matrix Dublado", and the tag removal then leaves "Matrix". replace removes every
        // copy of the matched text, not only the one at the end.
        fun parseTitleAndYear(raw: String): Pair<String, Int?> {
            val trimmed = raw.trim()
            var year: Int? = null
            var title = trimmed
            val parenMatch = Regex("\\((19\\d{2}|20\\d{2})\\)\\s*\$").find(trimmed)
            if (parenMatch != null) {
                year = parenMatch.groupValues[1].toIntOrNull()
                title = trimmed.replace(parenMatch.value, "").trim()
            } else {
                val looseMatch = Regex("\\b(19\\d{2}|20\\d{2})\\b\\s*\$").find(trimmed)
                if (looseMatch != null) {
                    year = looseMatch.groupValues[1].toIntOrNull()
                    title = trimmed.replace(looseMatch.value, "").trim()
                }
            }
            // Language and quality tags are removed without regard to case, and the double spaces
            // they leave behind are collapsed on the next line.
            val noTags = Pattern.compile("\\b(DUBLADO|DUB|LEGENDADO|LEG|4K|FHD|HD|SD)\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(title).replaceAll("")
            val cleaned = Pattern.compile("\\s{2,}").matcher(noTags).replaceAll(" ").trim()
            // If stripping empties the title, the untouched input is returned with the parsed
            // year. Example: "2012" alone matches as a year, leaving an empty title, so the result
            // is ("2012", 2012).
            val finalTitle = if (cleaned.isNotBlank()) cleaned else trimmed
            return finalTitle to year
        }
    }

    /**
     * Holds the CacheLoader whose load() runs on a standalone IO scope that is not tied to this
     * activity's lifecycle.
     */
    var appInitializer: CacheLoader? = null
    /**
     * Kept so onDestroy can remove the pending spotlight refresh from mainHandler.
     */
    var spotlightRunnable: Runnable? = null

    /**
     * The VodStream or Series now in the spotlight. openDetails reads it when the play card or
     * details button is clicked.
     */
    var currentItem: Any? = null
    var dialog: Dialog? = null

    /**
     * The games download job, which is cancelled in onDestroy.
     */
    var loadJob: Job? = null
    var backdropImage: ImageView? = null
    var titleView: TextView? = null
    var directorLabel: TextView? = null
    var directorView: TextView? = null
    var durationView: TextView? = null
    var genreView: TextView? = null
    var castView: TextView? = null
    var durationRow: View? = null
    var genreContainer: LinearLayout? = null
    var playCard: CardView? = null

    var posterImage: ImageView? = null
    var gamesContainer: LinearLayout? = null

    var detailsButton: TextView? = null
    var synopsisView: TextView? = null

    var topRecycler: RecyclerView? = null
    var bottomRecycler: RecyclerView? = null
    var topAdapter: PosterAdapter? = null
    var bottomAdapter: PosterAdapter? = null

    var sidePanel: View? = null
    var viewFilmes: View? = null
    var viewSeries: View? = null
    var viewCanais: View? = null
    var viewProgramacao: View? = null
    var viewGridFilmes: View? = null
    var viewBuscaAvancada: View? = null
    var viewFavoritos: View? = null
    var viewConfiguracoes: View? = null
    var sideLabel1: TextView? = null
    var sideLabel2: TextView? = null
    var sideLabel3: TextView? = null
    var sideLabel4: TextView? = null
    var sideLabel5: TextView? = null
    var sideLabel6: TextView? = null
    var sideLabel7: TextView? = null
    var sideLabel8: TextView? = null
    var categoryCard1: CardView? = null
    var categoryCard2: CardView? = null
    var categoryCard3: CardView? = null
    var categoryCard4: CardView? = null
    var categoryCard5: CardView? = null
    var categoryCard6: CardView? = null

    /**
     * Working copies of the catalog, assigned from AppCache or saved data in onCreate.
     * populateRecyclers and refreshSpotlight read only these fields.
     */
    var movies: List<VodStream> = emptyList()
    var series: List<Series> = emptyList()

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Flipped on every refresh when both lists have items, so the spotlight alternates between a
     * movie and a series.
     */
    var showMovies = true
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Key is "movie:" plus the lowercased name. Value is the (w780, w1280) url pair from
     * fetchMovieArtwork.
     */
    val movieArtworkCache = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * Key is "movie:meta:" or "tv:meta:" plus the lowercased title. Only successful lookups are
     * stored.
     */
    val metadataCache = ConcurrentHashMap<String, TmdbMetadata>()

    /**
     * Matched as substrings anywhere in a lowercased name or category name, not as whole words.
     */
    val adultKeywords = listOf(
        "xxx", "adult", "18+", "+18", "porn", "porno", "sex", "erot", "erót", "hentai", "hardcore", "onlyfans", "xvideos", "xvideo"
    )
    /**
     * Uppercase tokens that tokenize drops, which cleanTitle output can be compared against
     * directly.
     */
    val ignoredTokens = setOf("SP", "TV", "DO", "DA", "DE", "E", "AO", "AOS", "AS", "OS", "O", "A", "EM", "NO", "NA", "LIVE", "VIVO", "YOUTUBE", "CHANNEL", "CANAL", "PPV")
    val genericChannelTerms = setOf("channel", "junior", "kids", "baby", "xd", "telecine", "hbo", "cinema", "rural", "brasil", "desenhos", "24 horas", "sony", "boi")

    var postRunnable: Runnable? = null
    /**
     * The last requested panel state. setPanelExpanded returns early when asked for the state it
     * already has.
     */
    private var isPanelExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides the action bar, enters sticky immersive fullscreen, and keeps the screen on while
        // this activity is visible.
        supportActionBar?.hide()
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        val loader = CacheLoader(this)
        appInitializer = loader
        // The loader runs in the background while setup continues. Nothing here waits for it to
        // finish.
        CoroutineScope(Dispatchers.IO).launch { loader.load() }

        backdropImage = findViewById(R.id.imageView13)
        synopsisView = findViewById(R.id.textView36)
        directorLabel = findViewById(R.id.directorLabel)
        directorView = findViewById(R.id.director_text)
        durationView = findViewById(R.id.duration_text)
        genreView = findViewById(R.id.genre_text)
        castView = findViewById(R.id.cast_text)
        durationRow = findViewById(R.id.durationRow)

        genreContainer = findViewById(R.id.genreContainer)
        playCard = findViewById(R.id.play_card)

        posterImage = findViewById(R.id.poster_image)
        gamesContainer = findViewById(R.id.gamesContainer)
        // Shown until fetchAndPopulateJogos replaces the container's contents. It stays if the
        // download fails.
        addGamesPlaceholder("Carregando jogos...")

        titleView = findViewById(R.id.title_text)
        detailsButton = findViewById(R.id.details_button)

        topRecycler = findViewById(R.id.top_recycler)
        bottomRecycler = findViewById(R.id.bottom_recycler)

        viewFilmes = findViewById(R.id.viewFilmes)
        viewSeries = findViewById(R.id.viewSeries)
        viewCanais = findViewById(R.id.viewCanais)
        viewProgramacao = findViewById(R.id.viewProgramacao)
        viewGridFilmes = findViewById(R.id.viewGridFilmes)
        viewBuscaAvancada = findViewById(R.id.viewBuscaAvancada)
        viewFavoritos = findViewById(R.id.viewFavoritos)
        viewConfiguracoes = findViewById(R.id.viewConfiguracoes)
        sidePanel = findViewById(R.id.sidePanel)

        sideLabel1 = findViewById(R.id.sideLabel1)
        sideLabel2 = findViewById(R.id.sideLabel2)
        sideLabel3 = findViewById(R.id.sideLabel3)
        sideLabel4 = findViewById(R.id.sideLabel4)
        sideLabel5 = findViewById(R.id.sideLabel5)
        sideLabel6 = findViewById(R.id.sideLabel6)
        sideLabel7 = findViewById(R.id.sideLabel7)
        sideLabel8 = findViewById(R.id.sideLabel8)

        categoryCard1 = findViewById(R.id.categoryCard1)
        categoryCard2 = findViewById(R.id.categoryCard2)
        categoryCard3 = findViewById(R.id.categoryCard3)
        categoryCard4 = findViewById(R.id.categoryCard4)
        categoryCard5 = findViewById(R.id.categoryCard5)
        categoryCard6 = findViewById(R.id.categoryCard6)

        // A horizontal row with a fixed size and no item animations. Side padding with
        // clipToPadding off lets the first and last posters draw into the padding.
        topRecycler?.apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
            itemAnimator = null
            setPadding(dpToPx(6), 0, dpToPx(6), 0)
            clipToPadding = false
            clipChildren = false
        }
        // Only VodStream clicks are handled here. They open the details screen with the name,
        // stream id and container extension as extras.
        topAdapter = PosterAdapter(onClick = { item ->
            if (item is VodStream) {
                val intent = Intent(this, FilmeDetalhesActivity::class.java).apply {
                    putExtra("extra_vod_name", item.name)
                    putExtra("extra_vod_id", item.streamId)
                    putExtra("extra_vod_ext", item.containerExtension)
                }
                startActivity(intent)
            }
        }, showGenre = true)
        topRecycler?.adapter = topAdapter

        bottomRecycler?.apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
            itemAnimator = null
            setPadding(dpToPx(6), 0, dpToPx(6), 0)
            clipToPadding = false
            clipChildren = false
        }
        // The Series object itself is passed as the "serie" extra, which the putExtra overload
        // accepts only for Parcelable or Serializable types.
        bottomAdapter = PosterAdapter(onClick = { item ->
            if (item is Series) {
                val intent = Intent(this, InfoSeriesActivity::class.java).apply {
                    putExtra("serie", item)
                }
                startActivity(intent)
            }
        })
        bottomRecycler?.adapter = bottomAdapter

        // movies and series are still empty at this point, so this first call gives both adapters
        // empty lists.
        populateRecyclers()

        // One listener maps each side-panel button id to the activity it opens; other ids are
        // ignored.
        val navClick = View.OnClickListener { v ->
            when (v.id) {
                R.id.viewFilmes -> startActivity(Intent(this, FilmesActivity::class.java))
                R.id.viewSeries -> startActivity(Intent(this, SeriesActivity::class.java))
                R.id.viewCanais -> startActivity(Intent(this, CanaisActivity::class.java))
                R.id.viewProgramacao -> startActivity(Intent(this, ProgramacaoActivity::class.java))
                R.id.viewGridFilmes -> startActivity(Intent(this, GridFilmesActivity::class.java))
                R.id.viewBuscaAvancada -> startActivity(Intent(this, BuscaAvancadaActivity::class.java))
                R.id.viewFavoritos -> startActivity(Intent(this, FavoritosActivity::class.java))
                R.id.viewConfiguracoes -> startActivity(Intent(this, ConfiguracoesActivity::class.java))
            }
        }
        viewFilmes?.setOnClickListener(navClick)
        viewSeries?.setOnClickListener(navClick)
        viewCanais?.setOnClickListener(navClick)
        viewProgramacao?.setOnClickListener(navClick)
        viewGridFilmes?.setOnClickListener(navClick)
        viewBuscaAvancada?.setOnClickListener(navClick)
        viewFavoritos?.setOnClickListener(navClick)
        viewConfiguracoes?.setOnClickListener(navClick)
        // Focus only expands the panel. This listener never asks for a collapse.
        val navFocus = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus && isNavButtonId(v.id)) setPanelExpanded(true)
        }
        viewFilmes?.onFocusChangeListener = navFocus
        viewSeries?.onFocusChangeListener = navFocus
        viewCanais?.onFocusChangeListener = navFocus
        viewProgramacao?.onFocusChangeListener = navFocus
        viewGridFilmes?.onFocusChangeListener = navFocus
        viewBuscaAvancada?.onFocusChangeListener = navFocus
        viewFavoritos?.onFocusChangeListener = navFocus
        viewConfiguracoes?.onFocusChangeListener = navFocus

        // Each card opens the same activity as its matching side button, and shares the focus
        // listener.
        categoryCard1?.setOnClickListener { startActivity(Intent(this, FilmesActivity::class.java)) }
        categoryCard1?.onFocusChangeListener = navFocus
        categoryCard2?.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        categoryCard2?.onFocusChangeListener = navFocus
        categoryCard3?.setOnClickListener { startActivity(Intent(this, CanaisActivity::class.java)) }
        categoryCard3?.onFocusChangeListener = navFocus
        categoryCard4?.setOnClickListener { startActivity(Intent(this, ProgramacaoActivity::class.java)) }
        categoryCard4?.onFocusChangeListener = navFocus
        categoryCard5?.setOnClickListener { startActivity(Intent(this, GridFilmesActivity::class.java)) }
        categoryCard5?.onFocusChangeListener = navFocus
        categoryCard6?.setOnClickListener { startActivity(Intent(this, FavoritosActivity::class.java)) }
        categoryCard6?.onFocusChangeListener = navFocus

        // Posted so the focus request runs after the first layout pass.
        viewSeries?.post { viewSeries?.requestFocus() }

        val prefs = getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        val hasMovies = AppCache.vodStreams.isNotEmpty()
        val hasSeries = AppCache.series.isNotEmpty()

        // When AppCache has neither movies nor series, saved copies are read. Playlists are
        // restored whenever present, but movies and series are adopted only if saved user info
        // exists too.
        if (!hasMovies && !hasSeries) {
            val cachedMovies = AppDataCleaner.loadVodStreams(this)
            val cachedSeries = AppDataCleaner.loadSeries(this)
            val cachedUser = AppDataCleaner.loadUserInfo(this)
            val cachedPlaylists = AppDataCleaner.loadPlaylists(this)

            if (cachedPlaylists != null) AppCache.playlists = cachedPlaylists

            if (cachedUser != null) {
                AppCache.userInfo = cachedUser
                if (cachedMovies != null) {
                    AppCache.vodStreams = cachedMovies
                    movies = cachedMovies
                }
                if (cachedSeries != null) {
                    AppCache.series = cachedSeries
                    series = cachedSeries
                }
                populateRecyclers()
            } else {
                // Switches straight back to the main thread and reads AppCache at that later
                // moment, picking up whatever has been filled by then.
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        movies = AppCache.vodStreams
                        series = AppCache.series
                        populateRecyclers()
                    }
                }
            }
        } else {
            movies = AppCache.vodStreams
            series = AppCache.series
            populateRecyclers()
        }

        // The network call blocks, so it runs on the IO dispatcher.
        loadJob = CoroutineScope(Dispatchers.IO).launch { fetchAndPopulateJogos() }

        // Posted rather than called, so the first spotlight runs after onCreate returns and the
        // views are attached.
        spotlightRunnable = Runnable { refreshSpotlight() }
        mainHandler.post(spotlightRunnable!!)

        // Rows are rebuilt from the current movies and series fields, so new data has to be
        // assigned to those fields before an update is emitted.
        viewModel.updates.observe(this) { populateRecyclers() }
    }

    /**
     * Only the games job and the queued spotlight refresh are stopped. Metadata and artwork
     * coroutines run on their own scopes and are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        loadJob?.cancel()
        spotlightRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Drops the result if the spotlight has moved to another title since the request began. Each
     * field is overwritten only when the metadata has text for it. The synopsis is replaced only
     * while it shows one of setSynopsis's fallback texts (the rating line or the loading message),
     * so a plot from the catalog is never overwritten.
     */
    fun applyMetadata(meta: TmdbMetadata, title: String, isSeries: Boolean) {
        if (title != titleView?.text?.toString()) return
        
        if (!meta.director.isNullOrBlank()) directorView?.text = meta.director
        
        if (!meta.runtime.isNullOrBlank()) {
            durationView?.text = meta.runtime
            durationRow?.visibility = View.VISIBLE
        } else {
            durationRow?.visibility = View.VISIBLE
        }
        
        // Like the other fields, genres are left unchanged when the metadata has none, keeping
        // the value from showCategoryLine.
        if (!meta.genres.isNullOrBlank()) genreView?.text = meta.genres
        
        if (!meta.cast.isNullOrBlank()) castView?.text = meta.cast
        
        val currentPlot = synopsisView?.text?.toString() ?: ""
        if (currentPlot.startsWith("Classificação") || currentPlot.contains("Carregando")) {
            if (!meta.overview.isNullOrBlank()) {
                synopsisView?.text = meta.overview
                synopsisView?.maxLines = 6
                synopsisView?.ellipsize = TextUtils.TruncateAt.END
            }
        }
        
        directorLabel?.text = if (isSeries) "Criador:" else "Direção:"
    }
    
    /**
     * A cache hit is applied at once, on the caller's thread. A miss is fetched on IO, where an
     * exception becomes null. Only non-null results are cached, so a failed lookup is retried the
     * next time the same title appears. Example key: "movie:meta:matrix (1999)".
     */
    fun loadMetadata(title: String, isSeries: Boolean) {
        val type = if (isSeries) "tv" else "movie"
        val cacheKey = "$type:meta:${title.lowercase(Locale.getDefault())}"
        val cached = metadataCache[cacheKey]
        if (cached != null) {
            applyMetadata(cached, title, isSeries)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val meta = try {
                fetchTmdbMetadata(title, isSeries)
            } catch (e: Exception) {
                null
            }
            if (meta != null) {
                metadataCache[cacheKey] = meta
                withContext(Dispatchers.Main) { applyMetadata(meta, title, isSeries) }
            }
        }
    }

    /**
     * Runs on the caller's thread with a blocking execute. On a non-success status the response is
     * closed and the placeholder row stays. Any exception is logged and also leaves the
     * placeholder.
     */
    suspend fun fetchAndPopulateJogos() {
        try {
            val response = OkHttpClient().newCall(
                Request.Builder().url("https://games.example/retornojogosmx.json").build()
            ).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                val gson = Gson()
                // The feed is either a bare list or an object holding it under "jogos".
                val jogosList: List<JogoJson>? = try {
                    val type = object : TypeToken<List<JogoJson>>() {}.type
                    gson.fromJson(body, type)
                } catch (e: Exception) {
                    try {
                        val map: Map<*, *> = gson.fromJson(body, Map::class.java)
                        val type = object : TypeToken<List<JogoJson>>() {}.type
                        gson.fromJson(gson.toJson(map["jogos"]), type)
                    } catch (e: Exception) {
                        // Any body that fits neither shape gives an empty list. A null body makes
                        // Gson return null, which orEmpty below also turns into an empty list.
                        emptyList()
                    }
                }
                withContext(Dispatchers.Main) {
                    // Nothing is drawn if the container was never found.
                    val container = gamesContainer ?: return@withContext
                    val jogos = jogosList.orEmpty()
                    if (jogos.isEmpty()) {
                        addGamesPlaceholder("Nenhum jogo hoje")
                        return@withContext
                    }
                    // The placeholder row is removed only once there is at least one match to
                    // show.
                    container.removeAllViews()
                    for (jogo in jogos) {
                        val row = LayoutInflater.from(this@MainActivity).inflate(R.layout.item_games_match, container, false)
                        // Missing values fall back to "JOGOS", an em dash or empty text. Channel
                        // names skip nulls, so channels [A, null, B] show "A, B".
                        row.findViewById<TextView>(R.id.jogosLabel)?.text = jogo.competicao ?: "JOGOS"
                        row.findViewById<TextView>(R.id.match1)?.text = "${jogo.time1 ?: ""} x ${jogo.time2 ?: ""}"
                        row.findViewById<TextView>(R.id.score1)?.text = "${jogo.placar_time1 ?: "—"} - ${jogo.placar_time2 ?: "—"}"
                        row.findViewById<TextView>(R.id.time1)?.text = jogo.horario ?: "—"
                        row.findViewById<TextView>(R.id.channel1)?.text = jogo.canais?.mapNotNull { it.nome }?.joinToString(", ") ?: ""
                        row.findViewById<TextView>(R.id.match3)?.text = jogo.status ?: ""
                        loadImage(jogo.img_time1_url, row.findViewById(R.id.team_logo_home), false)
                        loadImage(jogo.img_time2_url, row.findViewById(R.id.team_logo_away), false)
                        container.addView(row)
                    }
                }
            } else response.close()
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro baixar jogos: " + e.message)
        }
    }

    // Searches TMDB, then reads details and credits of the first result.
    @Throws(IOException::class)
    fun fetchTmdbMetadata(title: String, isSeries: Boolean): TmdbMetadata? {
        // "tv" or "movie" selects both the search endpoint and the details endpoint.
        val type = if (isSeries) "tv" else "movie"
        val (cleanName, year) = parseTitleAndYear(title)
        val query = URLEncoder.encode(cleanName, "UTF-8")
        // The year filter has a different name per type. Example: series "Lost (2004)" searches
        // "Lost" with &first_air_date_year=2004, while a movie would use &year=2004.
        val yearParam = if (year == null) "" else if (isSeries) "&first_air_date_year=$year" else "&year=$year"
        val searchUrl = "https://api.themoviedb.org/3/search/$type?api_key=YOUR_TMDB_API_KEY&query=$query&language=pt-BR$yearParam"
        val client = OkHttpClient()
        // A blocking call, so callers must be off the main thread. Network failures throw
        // IOException, and every caller in this class catches it.
        val response = client.newCall(Request.Builder().url(searchUrl).build()).execute()
        if (!response.isSuccessful) { response.close(); return null }
        val json = response.body?.string() ?: return null
        val gson = Gson()
        val map: Map<*, *> = gson.fromJson(json, Map::class.java)
        // A missing or empty results array ends the lookup with null, and only the first hit is
        // used.
        val results = map["results"] as? List<*> ?: return null
        val first = results.firstOrNull() as Map<*, *>? ?: return null
        val rawId = first["id"] ?: return null
        // Gson reads untyped JSON numbers as Double, so an id of 603 arrives as 603.0 and toInt
        // gives 603.
        val id = when (rawId) {
            is Double -> rawId.toInt()
            is Number -> rawId.toInt()
            else -> rawId.toString().toIntOrNull() ?: return null
        }

        // append_to_response=credits adds cast and crew to the same reply, saving a second
        // request.
        val detailsUrl = "https://api.themoviedb.org/3/$type/$id?api_key=YOUR_TMDB_API_KEY&language=pt-BR&append_to_response=credits"
        val detailsResponse = client.newCall(Request.Builder().url(detailsUrl).build()).execute()
        if (!detailsResponse.isSuccessful) { detailsResponse.close(); return null }
        val detailsJson = detailsResponse.body?.string() ?: return null
        val details: Map<*, *> = gson.fromJson(detailsJson, Map::class.java)

        val overview = details["overview"] as? String
        // Up to six genre names, joined by two spaces, the same separator showCategoryLine uses.
        val genres = (details["genres"] as? List<*>)
            ?.mapNotNull { (it as Map<*, *>)["name"] as? String }
            ?.filter { it.isNotBlank() }
            ?.take(6)
            ?.joinToString("  ")

        // Movies use runtime. Series use the first value of episode_run_time, so [45, 60] gives 45
        // and then "45m".
        val runtime: Int? = if (!isSeries) {
            when (val raw = details["runtime"]) {
                is Double -> raw.toInt()
                is Number -> raw.toInt()
                null -> null
                else -> raw.toString().toIntOrNull()
            }
        } else {
            when (val raw = (details["episode_run_time"] as? List<*>)?.firstOrNull()) {
                is Double -> raw.toInt()
                is Number -> raw.toInt()
                null -> null
                else -> raw.toString().toIntOrNull()
            }
        }
        val duration = runtime?.let { formatDuration(it) }

        val credits = details["credits"] as? Map<*, *>
        // Up to ten cast names, comma-separated.
        val cast = (credits?.get("cast") as? List<*>)
            ?.mapNotNull { (it as Map<*, *>)["name"] as? String }
            ?.filter { it.isNotBlank() }
            ?.take(10)
            ?.joinToString(", ")

        var director: String? = null
        // Series list up to three creators, and movies up to two crew members whose job is
        // Director. If the list exists but yields no names, director is an empty string, which
        // applyMetadata skips as blank.
        if (isSeries) {
            val createdBy = details["created_by"] as? List<*>
            if (createdBy != null) {
                director = createdBy
                    .mapNotNull { (it as Map<*, *>)["name"] as? String }
                    .filter { it.isNotBlank() }
                    .take(3)
                    .joinToString(", ")
            }
        } else {
            val crew = credits?.get("crew") as? List<*>
            if (crew != null) {
                director = crew
                    .filter { ((it as Map<*, *>)["job"] as? String)?.equals("Director", ignoreCase = true) == true }
                    .mapNotNull { (it as Map<*, *>)["name"] as? String }
                    .filter { it.isNotBlank() }
                    .take(2)
                    .joinToString(", ")
            }
        }
        return TmdbMetadata(director, duration, genres, cast, overview)
    }

    // Returns (w780 url, w1280 url) of the first TMDB movie match.
    @Throws(IOException::class)
    fun fetchMovieArtwork(title: String): Pair<String, String>? {
        // Backdrop is preferred over poster, and both urls use the same image path at two widths.
        // refreshSpotlight uses the first as the poster and the second as the backdrop.
        val (cleanName, year) = parseTitleAndYear(title)
        val query = URLEncoder.encode(cleanName, "UTF-8")
        val yearParam = if (year == null) "" else "&year=$year"
        val url = "https://api.themoviedb.org/3/search/movie?api_key=YOUR_TMDB_API_KEY&query=$query&language=pt-BR$yearParam"
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) { response.close(); return null }
        val json = response.body?.string() ?: return null
        val map: Map<*, *> = Gson().fromJson(json, Map::class.java)
        val results = map["results"] as? List<*> ?: return null
        val first = results.firstOrNull() as Map<*, *>? ?: return null
        val path = (first["backdrop_path"] as? String ?: first["poster_path"] as? String)
            ?.takeIf { it.isNotBlank() } ?: return null
        return Pair("https://image.tmdb.org/t/p/w780$path", "https://image.tmdb.org/t/p/w1280$path")
    }

    /**
     * A comma is accepted as the decimal separator, so "7,5" gives 7.5. Null, blank or unparsable
     * values give 0.0, which sorts such items last in populateRecyclers.
     */
    fun parseRating(value: String?): Double {
        if (value != null && value.isNotBlank()) {
            val rating = value.trim().replace(',', '.').toDoubleOrNull()
            if (rating != null) return rating
        }
        return 0.0
    }

    /**
     * Clears the previous item's details to dashes before new values are written, so values from
     * the earlier title never linger.
     */
    fun resetDetailFields(isSeries: Boolean) {
        directorLabel?.text = if (isSeries) "Criador:" else "Direção:"
        directorView?.text = "—"
        durationView?.text = "—"
        genreView?.text = "—"
        castView?.text = "—"
        durationRow?.visibility = View.VISIBLE
    }

    /**
     * Replaces everything in the container with one row that cannot be clicked or focused. It
     * touches views, so it must run on the main thread.
     */
    fun addGamesPlaceholder(msg: String) {
        val container = gamesContainer ?: return
        container.removeAllViews()
        val row = LayoutInflater.from(this).inflate(R.layout.item_games_match, container, false)
        row.findViewById<TextView>(R.id.jogosLabel)?.text = "JOGOS"
        row.findViewById<TextView>(R.id.match1)?.text = msg
        row.findViewById<TextView>(R.id.logo1)?.visibility = View.GONE
        row.findViewById<TextView>(R.id.logo2)?.visibility = View.GONE
        row.findViewById<TextView>(R.id.channel1)?.text = ""
        row.findViewById<TextView>(R.id.score1)?.text = "—"
        row.findViewById<TextView>(R.id.time1)?.text = "—"
        row.findViewById<TextView>(R.id.match3)?.text = ""
        row.findViewById<ImageView>(R.id.team_logo_home)?.setImageDrawable(null)
        row.findViewById<ImageView>(R.id.team_logo_away)?.setImageDrawable(null)
        row.isClickable = false
        row.isFocusable = false
        container.addView(row)
    }

    /**
     * Animates the panel width over 180 ms, between 80 dp collapsed and 220 dp expanded. The start
     * width is the current layout width, or 80 dp when that width is not positive, as with
     * MATCH_PARENT or WRAP_CONTENT. Labels are shown or hidden at once, and the state flag is
     * updated before the animation ends.
     */
    fun setPanelExpanded(expanded: Boolean) {
        val panel = sidePanel ?: return
        if (isPanelExpanded == expanded) return
        val targetWidth = dpToPx(if (expanded) 220 else 80)
        val lp = panel.layoutParams
        val startWidth = if (lp.width > 0) lp.width else dpToPx(80)
        val animator = ValueAnimator.ofInt(startWidth, targetWidth)
        animator.duration = 180
        animator.addUpdateListener { animation ->
            lp.width = animation.animatedValue as Int
            panel.layoutParams = lp
        }
        animator.start()
        isPanelExpanded = expanded
        if (expanded) showSidePanel() else hideSidePanel()
    }

    /**
     * The result is truncated. Example: 6 dp at density 1.5 gives 9 px, and 80 dp at density 2.0
     * gives 160 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun showSidePanel() {
        sideLabel1?.visibility = View.VISIBLE
        sideLabel2?.visibility = View.VISIBLE
        sideLabel3?.visibility = View.VISIBLE
        sideLabel4?.visibility = View.VISIBLE
        sideLabel5?.visibility = View.VISIBLE
        sideLabel6?.visibility = View.VISIBLE
        sideLabel7?.visibility = View.VISIBLE
        sideLabel8?.visibility = View.VISIBLE
    }

    fun hideSidePanel() {
        sideLabel1?.visibility = View.GONE
        sideLabel2?.visibility = View.GONE
        sideLabel3?.visibility = View.GONE
        sideLabel4?.visibility = View.GONE
        sideLabel5?.visibility = View.GONE
        sideLabel6?.visibility = View.GONE
        sideLabel7?.visibility = View.GONE
        sideLabel8?.visibility = View.GONE
    }

    /**
     * Movies are removed when their category's name matches an adult keyword (matched by category
     * id) or when their own name does. Empty input returns without building the blocked set.
     */
    fun filterAllowed(list: List<VodStream>): List<VodStream> {
        if (list.isEmpty()) return emptyList()
        val blockedCategoryIds = AppCache.vodCategories
            .filter { isAdultTitle(it.categoryName) }
            .map { it.categoryId }
            .toSet()
        return list.filter { item ->
            !blockedCategoryIds.contains(item.categoryId) && !isAdultTitle(item.name)
        }
    }

    /**
     * Example: "ESPN 2 HD" cleans to "ESPN 2" and gives ["ESPN", "2"]. Tokens made only of digits
     * are kept at any length. Other tokens need at least three characters and must not be in
     * ignoredTokens, so "GLOBO SP" gives ["GLOBO"].
     */
    fun tokenize(raw: String): List<String> {
        val cleaned = cleanTitle(raw)
        if (cleaned.isEmpty()) return emptyList()
        return cleaned.split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { token ->
                val t = token.trim()
                if (t.isEmpty()) false
                else if (ignoredTokens.contains(t)) false
                else t.all { it.isDigit() } || t.length >= 3
            }
    }

    /**
     * The name is lowercased with the default locale. Null or blank names are never treated as
     * adult.
     */
    fun isAdultTitle(title: String?): Boolean {
        val norm = (title ?: "").lowercase(Locale.getDefault()).trim()
        if (norm.isBlank()) return false
        return adultKeywords.any { norm.contains(it) }
    }

    /**
     * With no spotlight item this does nothing. For a movie, play opens the player and otherwise
     * the details screen opens. A series always opens its info screen, whatever play is.
     */
    fun openDetails(play: Boolean) {
        val item = currentItem ?: return
        if (item is VodStream) {
            if (play) {
                val playIntent = Intent(this, VodPlayerActivity::class.java).apply {
                    putExtra("extra_vod_name", item.name)
                    putExtra("extra_vod_id", item.streamId)
                    putExtra("extra_vod_ext", item.containerExtension)
                }
                startActivity(playIntent)
                return
            }
            val intent = Intent(this, FilmeDetalhesActivity::class.java).apply {
                putExtra("extra_vod_name", item.name)
                putExtra("extra_vod_id", item.streamId)
                putExtra("extra_vod_ext", item.containerExtension)
            }
            startActivity(intent)
            return
        }
        if (item is Series) {
            val intent = Intent(this, InfoSeriesActivity::class.java).apply {
                putExtra("serie", item)
            }
            startActivity(intent)
        }
    }

    /**
     * Each row shows the ten best-rated items. Items with artwork form the pool only if there are
     * at least ten of them; otherwise all items compete. Example: 25 movies of which 8 have icons
     * gives a pool of all 25. sortedWith is stable, so equal ratings keep catalog order. Series
     * are not passed through the adult filter.
     */
    fun populateRecyclers() {
        val allowed = filterAllowed(movies)
        // Highest rated first, preferring items that have artwork.
        val topItems = if (allowed.isNotEmpty()) {
            val withIcon = allowed.filter { !it.streamIcon.isNullOrBlank() && !it.streamIcon.equals("null", ignoreCase = true) }
            val pool = if (withIcon.size >= 10) withIcon else allowed
            pool.sortedWith(compareByDescending<VodStream> { parseRating(it.rating) }).take(10)
        } else emptyList()

        val bottomItems = if (series.isNotEmpty()) {
            val withCover = series.filter { !it.cover.isNullOrBlank() && it.cover != "null" }
            val pool = if (withCover.size >= 10) withCover else series
            pool.sortedWith(compareByDescending<Series> { parseRating(it.rating) }).take(10)
        } else emptyList()

        topAdapter?.let {
            it.items = topItems
            it.notifyDataSetChanged()
        }
        bottomAdapter?.let {
            it.items = bottomItems
            it.notifyDataSetChanged()
        }
    }

    /**
     * Clears old chips first. A missing genre falls back to the category name, or to "Série" or
     * "Filme". Otherwise the text is split on commas and slashes, and the first three pieces are
     * taken before blanks are dropped. Example: "Ação,,Drama,Crime" takes "Ação", "" and "Drama",
     * giving two chips.
     */
    fun showGenreChips(genreRaw: String?, categoryId: String?, isSeries: Boolean) {
        genreContainer?.removeAllViews()
        val genreGroups = if (genreRaw.isNullOrEmpty() || genreRaw == "null") {
            val catName = if (isSeries) {
                AppCache.seriesCategories.find { it.categoryId == categoryId }?.categoryName
            } else {
                AppCache.vodCategories.find { it.categoryId == categoryId }?.categoryName
            }
            listOf(catName ?: if (isSeries) "Série" else "Filme")
        } else {
            genreRaw.split(",", "/").map { it.trim() }
        }
        genreGroups.take(3).forEach { addGenreChip(it) }
    }

    /**
     * Blank text adds nothing. Padding and margin are raw pixels, not dp, so chip spacing changes
     * with screen density.
     */
    fun addGenreChip(text: String) {
        if (text.isBlank()) return
        val chip = TextView(this)
        chip.text = text.uppercase(Locale.getDefault())
        chip.setTextColor(Color.parseColor("#FFC107"))
        chip.textSize = 11f
        chip.typeface = Typeface.DEFAULT_BOLD
        chip.setBackgroundResource(R.drawable.bg_gradient_main)
        chip.setPadding(24, 12, 24, 12)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.marginEnd = 16
        chip.layoutParams = params
        genreContainer?.addView(chip)
    }

    fun refreshSpotlight() {
        // Nothing changes while both lists are empty.
        if (movies.isEmpty() && series.isEmpty()) return

        // If only one list has items it is used every time. With both, the flag is flipped before
        // it is read, so the first refresh after start (flag true) shows a series.
        val isMovie = when {
            movies.isEmpty() -> false
            series.isEmpty() -> true
            else -> { showMovies = !showMovies; showMovies }
        }

        if (isMovie) {
            val allowed = filterAllowed(movies)
            val pool = if (allowed.isNotEmpty()) allowed else movies
            // Large catalogs: pick only among the first 50 titles.
            val item = if (pool.size > 50) pool[Random.nextInt(50)] else pool.random()
            currentItem = item

            // The background comes from backdropPath, then coverBig, then streamIcon. The first
            // two are skipped when blank or "null", but streamIcon is used as it is.
            val bgPath = item.backdropPath
                ?.takeIf { it.isNotBlank() && it != "null" }
                ?: item.coverBig?.takeIf { it.isNotBlank() && it != "null" }
                ?: item.streamIcon

            // The same url goes into both the backdrop view and the poster view, each with its own
            // placeholder.
            loadImage(bgPath, backdropImage, true)
            loadImage(bgPath, posterImage, false)

            // TMDB artwork is looked up only when backdropPath and coverBig are both null or
            // blank. A cached pair is applied at once; otherwise it is fetched on IO and cached.
            // The fetched art is not checked against the current title before it is shown.
            val hasTmdbBd = !item.backdropPath.isNullOrBlank() || !item.coverBig.isNullOrBlank()
            if (!hasTmdbBd) {
                val movieName = item.name
                val cacheKey = "movie:${movieName.lowercase(Locale.getDefault())}"
                val cachedArt = movieArtworkCache[cacheKey]
                if (cachedArt != null) {
                    val (poster, backdrop) = cachedArt
                    loadImage(backdrop, backdropImage, true)
                    loadImage(poster, posterImage, false)
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        val art = try {
                            fetchMovieArtwork(movieName)
                        } catch (e: Exception) {
                            null
                        }
                        if (art != null) {
                            movieArtworkCache[cacheKey] = art
                            withContext(Dispatchers.Main) {
                                loadImage(art.second, backdropImage, true)
                                loadImage(art.first, posterImage, false)
                            }
                        }
                    }
                }
            }

            // Details are reset before the catalog values are written, so each field shows either
            // this item's value or a dash.
            titleView?.text = item.name
            resetDetailFields(false)
            if (hasText(item.director)) directorView?.text = item.director?.trim()
            if (hasText(item.cast)) castView?.text = item.cast?.trim()
            // Examples: "01:45:00" has three parts and gives 105 minutes, "1h 45m". "1:30" has
            // a≤10 and b<60, so it is read as hours:minutes, 90, "1h 30m". "95:00" has a>10, so
            // only the minutes count, "1h 35m". "120 min" falls to the regex, giving "2h". If this
            // yields null, durationSecs 5400 gives 90 minutes.
            val durRaw = item.duration?.trim()
            val durSecs = item.durationSecs ?: 0L
            val durText = when {
                !durRaw.isNullOrEmpty() && !durRaw.equals("null", ignoreCase = true) -> {
                    val parts = durRaw.split(":").map { it.trim() }.filter { it.isNotBlank() }
                    when (parts.size) {
                        3 -> {
                            val h = parts[0].toIntOrNull()
                            val m = parts[1].toIntOrNull()
                            if (h != null && m != null) formatDuration((h * 60) + m) else null
                        }
                        2 -> {
                            val a = parts[0].toIntOrNull()
                            val b = parts[1].toIntOrNull()
                            when {
                                a == null || b == null -> null
                                a <= 10 && b < 60 -> formatDuration((a * 60) + b)
                                else -> formatDuration(a)
                            }
                        }
                        else -> {
                            val numMatch = Regex("(\\d{1,4})").find(durRaw)
                            val value = numMatch?.groupValues?.get(1)?.toIntOrNull()
                            if (value != null && value in 1..1000) formatDuration(value) else null
                        }
                    }
                }
                else -> null
            } ?: if (durSecs > 0L) formatDuration((durSecs / 60L).toInt()) else null
            // Only real duration text is written; otherwise the reset dash stays.
            if (!durText.isNullOrBlank() && durText != "—") durationView?.text = durText
            // The genre line comes from the catalog first; applyMetadata may replace it later with
            // TMDB genres.
            showCategoryLine(item.genre, item.categoryId, false)
            // On a cache hit, applyMetadata runs right here, before setSynopsis below writes the
            // synopsis.
            loadMetadata(item.name, false)
            val vodPlot = item.plot?.takeIf { it.isNotBlank() && it != "null" } ?: item.description?.takeIf { it.isNotBlank() && it != "null" }
            setSynopsis(vodPlot, item.rating)
            // With no catalog plot, a separate TMDB request fetches only the overview. That result
            // is not cached and is shown only if the title has not changed.
            if (vodPlot.isNullOrEmpty()) {
                val name = item.name
                CoroutineScope(Dispatchers.IO).launch {
                    val meta = try {
                        fetchTmdbMetadata(name, false)
                    } catch (e: Exception) {
                        null
                    }
                    val overview = meta?.overview
                    if (!overview.isNullOrBlank()) {
                        withContext(Dispatchers.Main) {
                            if (titleView?.text?.toString() == name) setSynopsis(overview, null)
                        }
                    }
                }
            }
            showGenreChips(item.genre, item.categoryId, false)
        } else {
            // Series use the same rule: a random pick among the first 50 when the list is larger,
            // otherwise among all. Series are not filtered for adult content.
            val item = if (series.size > 50) series[Random.nextInt(50)] else series.random()
            currentItem = item
            // The series cover serves as both backdrop and poster, and no TMDB artwork lookup is
            // made.
            loadImage(item.cover, backdropImage, true)
            loadImage(item.cover, posterImage, false)
            titleView?.text = item.name
            resetDetailFields(true)
            if (hasText(item.director)) directorView?.text = item.director?.trim()
            if (hasText(item.cast)) castView?.text = item.cast?.trim()
            showCategoryLine(item.genre, item.categoryId, true)
            loadMetadata(item.name, true)
            val serPlot = item.plot?.takeIf { it.isNotBlank() && it != "null" }
            setSynopsis(serPlot, item.rating)
            if (serPlot.isNullOrEmpty()) {
                val name = item.name
                CoroutineScope(Dispatchers.IO).launch {
                    val meta = try {
                        fetchTmdbMetadata(name, true)
                    } catch (e: Exception) {
                        null
                    }
                    val overview = meta?.overview
                    if (!overview.isNullOrBlank()) {
                        withContext(Dispatchers.Main) {
                            if (titleView?.text?.toString() == name) setSynopsis(overview, null)
                        }
                    }
                }
            }
            showGenreChips(item.genre, item.categoryId, true)
        }

        // Listeners are set again on every refresh. They read currentItem when clicked, so they
        // always act on the title now shown.
        playCard?.setOnClickListener { openDetails(true) }
        detailsButton?.setOnClickListener { openDetails(false) }
    }

    /**
     * Genre text is split on commas and slashes; "null" and JSON-like parts are dropped, and up to
     * six are joined by two spaces. Example: "Ação, Aventura / Drama" gives "Ação  Aventura
     * Drama". With no usable part, the category name looked up by id is shown, or else "Série" or
     * "Filme".
     */
    fun showCategoryLine(genreRaw: String?, categoryId: String?, isSeries: Boolean) {
        val clean = genreRaw?.trim()
        if (clean != null && !clean.isBlank() && !clean.equals("null", ignoreCase = true) && !isPlaceholderJson(clean)) {
            val parts = clean.split(",", "/").map { it.trim() }
                .filter { it.isNotBlank() && !it.equals("null", ignoreCase = true) && !isPlaceholderJson(it) }
            if (parts.isNotEmpty()) {
                genreView?.text = parts.take(6).joinToString("  ")
                return
            }
        }
        val catName = if (isSeries) {
            AppCache.seriesCategories.find { it.categoryId == categoryId }?.categoryName
        } else {
            AppCache.vodCategories.find { it.categoryId == categoryId }?.categoryName
        }
        genreView?.text = catName ?: if (isSeries) "Série" else "Filme"
    }

    /**
     * The two fallback texts are exactly what applyMetadata looks for, so a TMDB overview can
     * later replace them. The rating is shown as given, so "7.5" becomes "Classificação: ★ 7.5".
     * Callers filter out a literal "null" plot before calling.
     */
    fun setSynopsis(plot: String?, rating: String?) {
        if (!plot.isNullOrEmpty()) {
            synopsisView?.text = plot
            synopsisView?.maxLines = 6
            synopsisView?.ellipsize = TextUtils.TruncateAt.END
        } else {
            val ratingText = rating?.trim()
            if (ratingText.isNullOrEmpty() || ratingText == "null") {
                synopsisView?.text = "Carregando sinopse..."
            } else {
                synopsisView?.text = "Classificação: ★ $ratingText"
            }
        }
    }

    /**
     * One channel entry in a match. Only nome is read, to build the comma-separated channel line.
     */
    data class CanalJson(
        @SerializedName("nome") val nome: String? = null
    )

    data class TimeInfo(
        @SerializedName("nome") val nome: String? = null,
        @SerializedName("img_url") val img_url: String? = null,
        @SerializedName("placar") val placar: String? = null
    )

    data class TimesObj(
        @SerializedName("time1") val time1: TimeInfo? = null,
        @SerializedName("time2") val time2: TimeInfo? = null
    )

    /**
     * One match from the games feed, which Gson fills by the SerializedName keys. A missing key
     * leaves its field null, and the row code in fetchAndPopulateJogos substitutes a fallback
     * text.
     */
    data class JogoJson(
        @SerializedName("status") val status: String? = null,
        @SerializedName("time1") val time1: String? = null,
        @SerializedName("time2") val time2: String? = null,
        @SerializedName("img_time1_url") val img_time1_url: String? = null,
        @SerializedName("img_time2_url") val img_time2_url: String? = null,
        @SerializedName("placar_time1") val placar_time1: String? = null,
        @SerializedName("placar_time2") val placar_time2: String? = null,
        @SerializedName("competicao") val competicao: String? = null,
        @SerializedName("horario") val horario: String? = null,
        @SerializedName("canais") val canais: List<CanalJson>? = null,
        @SerializedName("times") val times: TimesObj? = null
    )

}
