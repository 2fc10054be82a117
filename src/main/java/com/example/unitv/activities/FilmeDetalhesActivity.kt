/*
 * Reads the movie's name, id and extension from the intent and looks up the full entry in AppCache
 * by id. On Play it forwards the same three extras, unchanged, to VodPlayerActivity.
 */
package com.example.unitv.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.R
import com.example.unitv.utils.AppCache

/** A movie's name, poster and plot, with a Play control that opens the player. */
class FilmeDetalhesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filme_detalhes)

        val name = intent.getStringExtra("extra_vod_name")
        val id = intent.getIntExtra("extra_vod_id", 0)
        val ext = intent.getStringExtra("extra_vod_ext")
        // A missing id reads as 0, and an empty AppCache gives no match. In either case vod is
        // null, the poster gets null, the plot is blank and the name comes only from the extra.
        val vod = AppCache.vodStreams.find { it.streamId == id }

        findViewById<TextView>(R.id.txtName).text = name ?: vod?.name
        MainActivity.loadImage(vod?.streamIcon, findViewById(R.id.imgPoster), false)
        findViewById<TextView>(R.id.txtPlot).text = vod?.plot ?: vod?.description ?: ""
        findViewById<Button>(R.id.btnPlay).setOnClickListener {
            startActivity(Intent(this, VodPlayerActivity::class.java).apply {
                putExtra("extra_vod_name", name)
                putExtra("extra_vod_id", id)
                putExtra("extra_vod_ext", ext)
            })
        }
    }
}
