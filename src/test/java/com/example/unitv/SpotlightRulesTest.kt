/*
 * Tests the helpers behind the spotlight one at a time, on an activity that is created but never
 * started. Durations go through refreshSpotlight and are read back from the duration view. Title
 * parsing, placeholder detection, the adult filter and the category line are called directly.
 */
package com.example.unitv

import android.widget.TextView
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.Category
import com.example.unitv.models.VodStream
import com.example.unitv.utils.AppCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner

/** The rules under the home screen's spotlight: durations, titles, the adult filter and genre lines. */
@RunWith(RobolectricTestRunner::class)
class SpotlightRulesTest : StandInTest() {
    private val home: MainActivity by lazy { buildActivity(MainActivity::class.java).create().get() }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    @Test
    fun durationTextReadsClockTimesFreeTextAndSeconds() {
        // "01:52:10" is read as hours, minutes and seconds, and the seconds are dropped. "1:45" is
        // read as hours and minutes, while "95:30" becomes 95 minutes, that is 1h 35m. A whole
        // number of hours shows no minutes, and a bare number shows a dash. durationSecs 5400 is
        // 90 minutes.
        val cases = listOf(
            VodStream(1, "A", duration = "01:52:10") to "1h 52m",
            VodStream(2, "B", duration = "1:45") to "1h 45m",
            VodStream(3, "C", duration = "95:30") to "1h 35m",
            VodStream(4, "D", duration = "120 min") to "2h",
            VodStream(5, "E", duration = "5000") to "—",
            VodStream(6, "F", durationSecs = 5400) to "1h 30m"
        )
        for ((movie, expected) in cases) {
            home.movies = listOf(movie)
            home.refreshSpotlight()
            // The raw duration is the failure message; it is null for the case given in seconds.
            assertEquals(movie.duration, expected, text(R.id.duration_text))
        }
    }

    @Test
    fun titleAndYearAreSplitAndTagsDropped() {
        // A year is taken either in parentheses or as a trailing number, and the spaces after it
        // are trimmed.
        assertEquals("Duna" to 2021, MainActivity.parseTitleAndYear("Duna (2021)"))
        assertEquals("Duna" to 2021, MainActivity.parseTitleAndYear("Duna 2021 "))
        // When a tag follows, the number stays part of the title and no year is returned.
        assertEquals("Blade Runner 2049" to null, MainActivity.parseTitleAndYear("Blade Runner 2049 DUBLADO"))
        assertEquals("Tropa de Elite" to null, MainActivity.parseTitleAndYear("Tropa de Elite Dublado HD"))
        // A title made only of a tag is kept as it is rather than emptied.
        assertEquals("HD" to null, MainActivity.parseTitleAndYear("HD"))
    }

    @Test
    fun adultTitlesAndCategoriesAreLeftOut() {
        AppCache.vodCategories = listOf(Category("1", "Ação"), Category("9", "Adultos XXX"), Category("5", null))
        val list = listOf(VodStream(1, "Central do Brasil", categoryId = "1"), VodStream(2, "Noite", categoryId = "9"), VodStream(3, "Filme Erótico", categoryId = "1"),
            VodStream(4, "Sem categoria", categoryId = "5"))
        // One movie is dropped for its adult category and another for its adult title; the
        // category with a null name is still allowed.
        assertEquals(listOf("Central do Brasil", "Sem categoria"), home.filterAllowed(list).map { it.name })
        assertFalse(home.isAdultTitle(null))
    }

    @Test
    fun placeholderGenresFallBackToTheCategoryName() {
        assertTrue(MainActivity.isPlaceholderJson("{\"count\": 2, \"hash\": \"a1\"}"))
        assertTrue(MainActivity.isPlaceholderJson("  "))
        assertFalse(MainActivity.isPlaceholderJson("Drama"))

        AppCache.vodCategories = listOf(Category("2", "Drama"))
        home.showCategoryLine("{\"count\": 2, \"hash\": \"a1\"}", "2", false)
        assertEquals("Drama", text(R.id.genre_text))
        // The "null" and braced pieces are dropped, and the genres that remain are joined by two
        // spaces.
        home.showCategoryLine("Ação, null / {x}, Comédia", "2", false)
        assertEquals("Ação  Comédia", text(R.id.genre_text))
        // An unknown category with the series flag set falls back to "Série".
        home.showCategoryLine(null, "7", true)
        assertEquals("Série", text(R.id.genre_text))
    }
}
