/*
 * An image view that fills itself with a remote background image through Glide and clears that
 * request when it leaves the window.
 */
package com.example.unitv.activities

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

class BackgroundView(context: Context, attrs: AttributeSet?): AppCompatImageView(context, attrs, 0) {
    val imageUrl = "https://apps.media-host.example/app/img/bg.png"
    val title = ""

    init {
        // This prevents the background image from looking "stretched"
        scaleType = ImageView.ScaleType.CENTER_CROP

        // The load is queued with post, and the request is bound to the application context rather
        // than to an activity.
        post { Glide.with(context.applicationContext).load(imageUrl).into(this) }
    }

    override fun onDetachedFromWindow() {
        try {
            // Any exception from clearing is ignored, so detachment always proceeds.
            Glide.with(context).clear(this) } catch (e: Exception) { }
        super.onDetachedFromWindow()
    }
}
