/*
 * Builds an Xtream movie URL from the saved login and the intent extras, then plays it in a
 * VideoView. With no login in AppCache or on disk, the activity finishes at once.
 */
package com.example.unitv.activities

import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.R
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.AppDataCleaner

/** Plays a movie full screen from the logged-in playlist server. */
class VodPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_player)
        title = intent.getStringExtra("extra_vod_name")

        val user = AppCache.userInfo ?: AppDataCleaner.loadUserInfo(this) ?: return finish()
        val id = intent.getIntExtra("extra_vod_id", 0)
        // Missing extras fall back to id 0 and extension "mp4". For example, with id 42 and ext
        // "mkv" the path ends in "movie/{username}/{password}/42.mkv".
        val ext = intent.getStringExtra("extra_vod_ext") ?: "mp4"
        // The Xtream API serves a movie at {server}movie/{username}/{password}/{id}.{ext}.
        val url = "${user.serverUrl}movie/${user.username}/${user.password}/$id.$ext"

        findViewById<VideoView>(R.id.videoView).apply {
            setVideoURI(Uri.parse(url))
            start()
        }
    }
}
