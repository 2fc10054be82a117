/*
 * Robolectric tests of ChangePlaylistActivity, the activation screen. Each test builds the
 * activity and uses waitFor until the asynchronous panel and playlist calls have reached the
 * views. It then checks texts, rows, the answer saved in UnitVPrefs, AppCache, and which activity
 * was started. The helpers below keep row lookup and clicking in one place.
 */
package com.example.unitv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.example.unitv.activities.BackgroundView
import com.example.unitv.activities.BannerWebView
import com.example.unitv.activities.ChangePlaylistActivity
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.AppInfoModel
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.DeviceMac
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangePlaylistActivityTest : StandInTest() {
    private val app: Context = RuntimeEnvironment.getApplication()

    private fun ChangePlaylistActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ChangePlaylistActivity.rows(): RecyclerView = findViewById(R.id.recyclerPlaylist)

    /**
     * Calls activate with this device's MAC for each name and URL pair. It then opens the screen
     * and waits until exactly that many rows appear.
     */
    private fun startWithPlaylists(vararg playlists: Pair<String, String>): ChangePlaylistActivity {
        playlists.forEach { (name, url) -> activate(DeviceMac.hex(app), name, url) }
        return openWithRows(playlists.size)
    }

    /**
     * Waits on both counts. itemCount shows the adapter has the list, and childCount shows the
     * rows are laid out. clickRow needs the second, because findViewHolderForAdapterPosition
     * returns null for a row that is not laid out.
     */
    private fun openWithRows(count: Int): ChangePlaylistActivity {
        val activity = buildActivity(ChangePlaylistActivity::class.java).setup().get()
        waitFor { activity.rows().adapter!!.itemCount == count && activity.rows().childCount == count }
        return activity
    }

    private fun ChangePlaylistActivity.clickRow(position: Int) =
        rows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun firstStartRegistersTheDeviceAndListsItsPlaylists() {
        // Checks the shown MAC and a six-digit key, then that the panel's answer reached three
        // places: the list, the saved APP_INFO_MODEL JSON and AppCache.playlists.
        val activity = startWithPlaylists("Lista da Sala" to PLAYLIST_URL)

        assertEquals(DeviceMac.display(app), activity.text(R.id.txtMac))
        assertTrue(activity.text(R.id.txtKey).matches(Regex("\\d{6}")))
        assertEquals("Playlists ativadas", activity.text(R.id.notiTitle))
        // The row's itemView is cast straight to TextView. The playlist row layout must stay a
        // single focusable TextView for this cast and the focus check to hold.
        val row = activity.rows().findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("Lista da Sala", row.text.toString())
        assertTrue(row.isFocusable)
        val saved = app.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE).getString("APP_INFO_MODEL", "")
        assertEquals("Lista da Sala", Gson().fromJson(saved, AppInfoModel::class.java).result.single().name)
        assertEquals(listOf("Lista da Sala"), AppCache.playlists.map { it.name })
    }

    @Test
    fun aDeviceWithoutPlaylistsIsToldToWait() {
        // Builds the activity without calling activate. Once the key is shown, the wait message is
        // expected and the list stays empty.
        val activity = buildActivity(ChangePlaylistActivity::class.java).setup().get()
        waitFor { activity.text(R.id.txtKey).isNotEmpty() }
        assertEquals("Ainda sem playlist para este MAC. Faça login manual ou aguarde.", activity.text(R.id.notiContent))
        assertEquals(0, activity.rows().adapter!!.itemCount)
    }

    @Test
    fun aSavedAnswerIsShownBeforeThePanelAnswers() {
        val saved = AppInfoModel(mac_address = "AA:BB:CC:DD:EE:FF", device_key = "123456",
            result = listOf(AppInfoModel.UrlModel("7", "Lista Salva", PLAYLIST_URL)))
        app.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE).edit()
            .putString("APP_INFO_MODEL", Gson().toJson(saved)).commit()

        // Only create() runs, with no waitFor. The row and key must therefore come from the saved
        // APP_INFO_MODEL synchronously in onCreate, before any panel answer.
        val activity = buildActivity(ChangePlaylistActivity::class.java).create().get()

        assertEquals(1, activity.rows().adapter!!.itemCount)
        assertEquals("123456", activity.text(R.id.txtKey))
    }

    @Test
    fun choosingAPlaylistLogsInAndOpensTheHomeScreen() {
        // Three rows: a valid playlist, an m3u URL with no credentials and a URL with a wrong
        // password. Each later attempt opens a new activity with openWithRows(3).
        val activity = startWithPlaylists("Boa" to PLAYLIST_URL,
            "Sem login" to "http://iptv.example:8089/lista.m3u",
            "Senha errada" to "http://iptv.example:8089/get.php?username=demo&password=errada")

        activity.clickRow(1)
        // A URL without credentials is refused before any login, and the screen shows the
        // invalid-playlist message.
        waitFor { activity.text(R.id.notiContent) == "Playlist inválida. Use login manual." }

        val refused = openWithRows(3)
        refused.clickRow(2)
        // With a wrong password the failure message appears and no activity is started.
        waitFor { refused.text(R.id.notiContent).startsWith("Falha ao autenticar") }
        assertNull(shadowOf(refused).nextStartedActivity)

        val again = openWithRows(3)
        again.clickRow(0)
        // A valid row starts MainActivity. The saved serverUrl is the playlist's origin ending in
        // "/", the form to which playerApiUrl and VodPlayerActivity append paths.
        waitFor { shadowOf(again).peekNextStartedActivity() != null }
        val started = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("demo", AppCache.userInfo!!.username)
        assertEquals("http://iptv.example:8089/", AppCache.userInfo!!.serverUrl)
    }

    @Test
    fun whatsappOpensOnlyWhenInstalled() {
        // The first click, with the target package absent, starts nothing. Once the shadow package
        // manager has a launcher activity for that package, the same click starts that component.
        val activity = buildActivity(ChangePlaylistActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnWhatsapp).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.findViewById<TextView>(R.id.btnWhatsapp).performClick()
        assertEquals(whatsapp, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun backgroundAndBannerLoadFromThePanel() {
        val activity = buildActivity(ChangePlaylistActivity::class.java).setup().get()
        val background = activity.findViewById<BackgroundView>(R.id.background)
        // Glide stores its request target in the view's tag, so the tag's text shows the model URL
        // it loaded.
        waitFor { background.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) != null }
        assertTrue(background.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
            .contains("[model=$PANEL/app/img/bg.png"))

        val banner = activity.findViewById<BannerWebView>(R.id.banner)
        // Every banner load carries a t= parameter of digits. It is joined with "&" when the
        // custom URL already has a query, so "?tema=escuro" becomes "?tema=escuro&t=…".
        assertTrue(shadowOf(banner.webView).lastLoadedUrl.matches(Regex("$PANEL/app/api/backdrop.php\\?t=\\d+")))
        banner.setCustomUrl("$PANEL/app/api/backdrop.php?tema=escuro")
        assertTrue(shadowOf(banner.webView).lastLoadedUrl.matches(Regex("$PANEL/app/api/backdrop.php\\?tema=escuro&t=\\d+")))
    }
}
