/*
 * A focusable LinearLayout that starts CoresConfigLoader on a background thread when constructed.
 * applyGradient then installs a left-to-right gradient background with a border, and every focus
 * change recolours that border. Until applyGradient runs, gradient is null and focus changes do
 * nothing.
 */
package com.example.unitv.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import app.loader.CoresConfigLoader

/** A focusable entry themed by the panel's cores.json; until the colours arrive it keeps its own background. */
class CoresLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var gradient: GradientDrawable? = null
    private var borderWidth = 0
    private var borderNormal = 0
    private var borderFocus = 0

    init {
        isFocusable = true
        // The loader reads the network, so it must not run on the main thread.
        Thread { CoresConfigLoader(this, 0).invoke() }.start()
    }

    /**
     * Replaces the view's background, so it must be called on the main thread. The border values
     * are stored first because updateBorder reads them, both now and on every later focus change.
     */
    fun applyGradient(startColor: Int, endColor: Int, cornerRadius: Float, borderWidth: Int, borderNormal: Int, borderFocus: Int) {
        this.borderWidth = borderWidth
        this.borderNormal = borderNormal
        this.borderFocus = borderFocus
        gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(startColor, endColor)).also {
            it.cornerRadius = cornerRadius
            background = it
        }
        updateBorder()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        updateBorder()
    }

    private fun updateBorder() {
        gradient?.setStroke(borderWidth, if (isFocused) borderFocus else borderNormal)
    }
}
