/*
 * Drives the home screen through Robolectric against the servers that StandInTest resets before
 * each test. Each test either logs in or starts from a saved catalog, waits with waitFor for the
 * background loads, and then reads views, adapters and started intents. loggedInHome blocks until
 * both rows are filled. spotlight pins one title by narrowing the activity's movies and series
 * lists. clickRow taps the first card of a row once it is laid out. Every click that opens a
 * screen is followed by one read of nextStartedActivity, which takes that intent off the shadow's
 * queue, so each later read sees only the next click's intent.
 */
package com.example.unitv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import app.loader.CoresConfigLoader
import com.example.unitv.activities.BuscaAvancadaActivity
import com.example.unitv.activities.CanaisActivity
import com.example.unitv.activities.ConfiguracoesActivity
import com.example.unitv.activities.FavoritosActivity
import com.example.unitv.activities.FilmeDetalhesActivity
import com.example.unitv.activities.FilmesActivity
import com.example.unitv.activities.GridFilmesActivity
import com.example.unitv.activities.InfoSeriesActivity
import com.example.unitv.activities.MainActivity
import com.example.unitv.activities.ProgramacaoActivity
import com.example.unitv.activities.SeriesActivity
import com.example.unitv.activities.VodPlayerActivity
import com.example.unitv.models.Series
import com.example.unitv.models.UserInfo
import com.example.unitv.models.VodStream
import com.example.unitv.utils.ApiClient
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.AppDataCleaner
import com.example.unitv.utils.AppFlags
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test lays out the activity on a 960 by 540 dp landscape screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class MainActivityTest : StandInTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Row items are either VodStream or Series; any other type makes the cast throw
     * ClassCastException.
     */
    private fun names(items: List<Any>) = items.map { if (it is VodStream) it.name else (it as Series).name }

    /**
     * Login has to succeed before the activity is built, so that setup finds a saved user and
     * starts the catalog load; the wait then lasts up to waitFor's 15 seconds.
     */
    private fun loggedInHome(): MainActivity {
        assertTrue(ApiClient.loginPlaylist(app, "http://iptv.example:8089/", "demo", "demo123"))
        val home = buildActivity(MainActivity::class.java).setup().get()
        // Ten and three are the row sizes that the servers' default data gives, as the lists in
        // the first test show.
        waitFor { home.topAdapter!!.itemCount == 10 && home.bottomAdapter!!.itemCount == 3 }
        return home
    }

    /**
     * Filtering by exact name leaves at most the matching title, and a null name matches nothing,
     * so passing null empties that list and the other kind of title takes the spotlight.
     */
    private fun MainActivity.spotlight(movie: String?, serie: String?) {
        movies = AppCache.vodStreams.filter { it.name == movie }
        series = AppCache.series.filter { it.name == serie }
        // TMDB's answer, once cached, would be applied at once, over the catalog's own details.
        metadataCache.clear()
        refreshSpotlight()
    }

    /**
     * RecyclerView lays out its children only when the main looper runs, so position 0 has no view
     * holder until childCount is above zero.
     */
    private fun MainActivity.clickRow(id: Int) {
        val row = findViewById<RecyclerView>(id)
        waitFor { row.childCount > 0 }
        row.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    @Test
    fun afterLoginTheRowsHoldTheBestRatedTitles() {
        val home = loggedInHome()

        assertEquals(listOf("O Auto da Compadecida", "Cidade de Deus", "Duna (2021)", "Central do Brasil",
            "Tropa de Elite", "Carandiru", "Aquarius", "Bacurau", "Lisbela e o Prisioneiro", "Minha Mãe é uma Peça"),
            names(home.topAdapter!!.items))
        assertEquals(listOf("Dark", "Cidade Invisível", "Sintonia"), names(home.bottomAdapter!!.items))
        assertTrue(AppFlags.isLoaded)
        // Login also stored the whole catalog on disk: twelve movies, more than the ten the top
        // row shows.
        assertEquals(12, AppDataCleaner.loadVodStreams(app)!!.size)
        assertTrue(home.currentItem != null)
    }

    @Test
    fun aLaterStartShowsTheSavedCatalogAtOnceAndKeepsItWhenTheServerRefuses() {
        // The saved password is not the one loggedInHome logs in with, so the refresh that starts
        // on creation is expected to be refused.
        AppDataCleaner.saveUserInfo(app, UserInfo("http://iptv.example:8089/", "demo", "senha-antiga"))
        AppDataCleaner.saveVodStreams(app, listOf(VodStream(1, "Filme Salvo", rating = "7")))
        AppDataCleaner.saveSeries(app, listOf(Series(2, "Série Salva")))

        val home = buildActivity(MainActivity::class.java).setup().get()
        // No waitFor is needed here, because the rows are already filled from disk when setup
        // returns.
        assertEquals(listOf("Filme Salvo"), names(home.topAdapter!!.items))
        assertEquals(listOf("Série Salva"), names(home.bottomAdapter!!.items))

        // The sleep gives the background refresh time to finish, and idle then runs whatever it
        // queued; the row must still hold the saved movie afterwards.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Filme Salvo"), names(home.topAdapter!!.items))
    }

    @Test
    fun spotlightCompletesAMovieFromTmdbAndNamesASeriesCreator() {
        val home = loggedInHome()
        home.spotlight("Duna (2021)", null)

        // The catalog's own fields are in place as soon as refreshSpotlight returns; only the plot
        // below needs waiting for.
        assertEquals("Duna (2021)", home.text(R.id.title_text))
        assertEquals("Denis Villeneuve", home.text(R.id.director_text))
        assertEquals("Timothée Chalamet, Zendaya", home.text(R.id.cast_text))
        assertEquals("2h 35m", home.text(R.id.duration_text))
        // Genres are joined with two spaces, and each genre also gets its own child in
        // genreContainer, which is why the container has two children.
        assertEquals("Ficção científica  Aventura", home.text(R.id.genre_text))
        assertEquals(2, home.findViewById<LinearLayout>(R.id.genreContainer).childCount)
        waitFor { home.text(R.id.textView36) == "Paul Atreides viaja ao planeta mais perigoso do universo." }

        // For a series the label switches to the creator wording, and the names arrive later from
        // the details lookup, hence waitFor.
        home.spotlight(null, "Dark")
        assertEquals("Criador:", home.text(R.id.directorLabel))
        waitFor { home.text(R.id.director_text) == "Baran bo Odar, Jantje Friese" }
        assertEquals("53m", home.text(R.id.duration_text))

        // A TMDB answer without director, runtime or cast keeps the catalog's own.
        resetStandIn("""{"tmdb": {"movie": [{"id": 438631, "title": "Duna", "release_date": "2021-09-15", "genres": [{"name": "Épico"}]}], "tv": []}}""")
        // Replacing only the "tmdb" key makes the next lookup return a genre and nothing else; the
        // genre replaces the catalog's, while director, cast and runtime stay as they were.
        home.spotlight("Duna (2021)", null)
        waitFor { home.text(R.id.genre_text) == "Épico" }
        assertEquals("Denis Villeneuve", home.text(R.id.director_text))
        assertEquals("Timothée Chalamet, Zendaya", home.text(R.id.cast_text))
        assertEquals("2h 35m", home.text(R.id.duration_text))
    }

    @Test
    fun gamesFeedListsTodaysMatchesOrAPlaceholder() {
        val home = buildActivity(MainActivity::class.java).setup().get()
        val games = home.findViewById<LinearLayout>(R.id.gamesContainer)
        // The feed loads in the background, so the test waits until the container holds both of
        // its children before reading the first one.
        waitFor { games.childCount == 2 }
        val row = games.getChildAt(0)
        fun cell(id: Int) = row.findViewById<TextView>(id).text.toString()
        assertEquals("Brasileirão", cell(R.id.jogosLabel))
        assertEquals("Flamengo x Palmeiras", cell(R.id.match1))
        assertEquals("2 - 1", cell(R.id.score1))
        assertEquals("16:00", cell(R.id.time1))
        assertEquals("Premiere, Globo", cell(R.id.channel1))

        resetStandIn("""{"jogos": []}""")
        // A fresh activity is needed because the feed is read when the activity is created; with
        // an empty list, the first match cell shows the no-games text.
        val empty = buildActivity(MainActivity::class.java).setup().get()
        waitFor { empty.text(R.id.match1) == "Nenhum jogo hoje" }
    }

    @Test
    fun sideMenuWidensOnFocusAndEachEntryOpensItsScreen() {
        val home = buildActivity(MainActivity::class.java).setup().get()
        // Running the looper 500 ms ahead lets the delayed initial focus land on the series entry,
        // and that focus is what widens the panel to 220 dp and shows the labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(home.findViewById<View>(R.id.viewSeries).isFocused)
        assertEquals(home.dpToPx(220), home.findViewById<View>(R.id.sidePanel).layoutParams.width)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.sideLabel8).visibility)

        // Each side-menu entry and category card is paired with the activity its click must start;
        // some cards open the same screen as a menu entry.
        val screens = listOf(R.id.viewFilmes to FilmesActivity::class.java, R.id.viewSeries to SeriesActivity::class.java,
            R.id.viewCanais to CanaisActivity::class.java, R.id.viewProgramacao to ProgramacaoActivity::class.java,
            R.id.viewGridFilmes to GridFilmesActivity::class.java, R.id.viewBuscaAvancada to BuscaAvancadaActivity::class.java,
            R.id.viewFavoritos to FavoritosActivity::class.java, R.id.viewConfiguracoes to ConfiguracoesActivity::class.java,
            R.id.categoryCard1 to FilmesActivity::class.java, R.id.categoryCard2 to SeriesActivity::class.java,
            R.id.categoryCard3 to CanaisActivity::class.java, R.id.categoryCard4 to ProgramacaoActivity::class.java,
            R.id.categoryCard5 to GridFilmesActivity::class.java, R.id.categoryCard6 to FavoritosActivity::class.java)
        for ((id, screen) in screens) {
            home.findViewById<View>(id).performClick()
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // Building the opened activity from its own intent checks that it sets up with what
            // the home screen passed and shows its action bar.
            val opened = buildActivity(screen, intent).setup().get()
            assertTrue(opened.supportActionBar!!.isShowing)
        }
        assertEquals("Configurações", buildActivity(ConfiguracoesActivity::class.java).setup().get().title)
    }

    @Test
    fun playDetailsAndPostersOpenTheirScreens() {
        val home = loggedInHome()
        home.spotlight("Duna (2021)", null)

        home.findViewById<View>(R.id.play_card).performClick()
        // The player URL is built from the server, the user name, the password and the stream id,
        // with an .mp4 ending.
        val player = buildActivity(VodPlayerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val stream = "http://iptv.example:8089/movie/demo/demo123/101.mp4"
        assertEquals(stream, shadowOf(player.findViewById<VideoView>(R.id.videoView)).videoURIString)
        assertEquals("Duna (2021)", player.title)
        // This opens a real connection, so it checks that the servers behind the tests actually
        // answer the built stream URL.
        assertEquals(200, (URL(stream).openConnection() as HttpURLConnection).responseCode)

        home.findViewById<View>(R.id.details_button).performClick()
        assertEquals(FilmeDetalhesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // The first poster of the top row is the top-rated movie, so the details screen and its
        // play button use that movie's stream id, not the spotlight's.
        home.clickRow(R.id.top_recycler)
        val details = buildActivity(FilmeDetalhesActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("O Auto da Compadecida", details.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("João Grilo e Chicó enganam o povo do sertão.", details.findViewById<TextView>(R.id.txtPlot).text.toString())
        details.findViewById<View>(R.id.btnPlay).performClick()
        val fromDetails = buildActivity(VodPlayerActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        assertEquals("http://iptv.example:8089/movie/demo/demo123/105.mp4",
            shadowOf(fromDetails.findViewById<VideoView>(R.id.videoView)).videoURIString)

        home.clickRow(R.id.bottom_recycler)
        val info = buildActivity(InfoSeriesActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("Dark", info.findViewById<TextView>(R.id.txtName).text.toString())
    }

    @Test
    fun sideMenuEntriesTakeThePanelColoursAndKeepTheirOwnOnABadColour() {
        val home = buildActivity(MainActivity::class.java).setup().get()
        val entry = home.findViewById<View>(R.id.viewFilmes)
        // The panel colours load in the background; until they do, the entry keeps its own
        // background, which is not a GradientDrawable.
        waitFor { entry.background is GradientDrawable }
        val background = entry.background as GradientDrawable
        assertArrayEquals(intArrayOf(Color.parseColor("#0D47A1"), Color.parseColor("#00897B")), background.colors)
        assertEquals(home.dpToPx(2), shadowOf(background).strokeWidth)
        assertEquals(Color.parseColor("#263238"), shadowOf(background).strokeColor)
        // Focus changes the stroke colour of this same drawable object, so the reference taken
        // before the focus change sees the new colour.
        entry.requestFocus()
        assertEquals(Color.parseColor("#FFC107"), shadowOf(background).strokeColor)

        // The start colour is not a parseable colour, while every other theme value is valid.
        resetStandIn("""{"theme": {"START_COLOR_XML": "azul", "END_COLOR_XML": "#00897B", "BORDER_COLOR_NORMAL": "#263238",
            "BORDER_COLOR_FOCUS": "#FFC107", "BORDER_WIDTH_DP": 2, "CORNER_RADIUS_DP": 8}}""")
        val plain = buildActivity(MainActivity::class.java).setup().get().findViewById<View>(R.id.viewFilmes)
        // The loader runs off the main thread and is joined, so any work it queued on the main
        // looper runs at the idle below; with a bad colour the entry keeps its own
        // StateListDrawable.
        Thread { CoresConfigLoader(plain, 0).invoke() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(plain.background is StateListDrawable)
    }
}
