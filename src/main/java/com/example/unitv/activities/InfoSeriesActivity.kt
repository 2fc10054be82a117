/*
 * Shows a Series passed whole in the intent under "serie". It needs nothing from AppCache or the
 * network.
 */
package com.example.unitv.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.R
import com.example.unitv.models.Series

/** A series' name, cover, plot, genre and cast. */
class InfoSeriesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_series)

        // If the extra is missing or of another type, the as? cast yields null and the activity
        // finishes before showing anything.
        @Suppress("DEPRECATION")
        val serie = intent.getSerializableExtra("serie") as? Series ?: return finish()
        findViewById<TextView>(R.id.txtName).text = serie.name
        MainActivity.loadImage(serie.cover, findViewById(R.id.imgCover), false)
        findViewById<TextView>(R.id.txtPlot).text = serie.plot.orEmpty()
        findViewById<TextView>(R.id.txtGenre).text = serie.genre.orEmpty()
        findViewById<TextView>(R.id.txtCast).text = serie.cast.orEmpty()
    }
}
