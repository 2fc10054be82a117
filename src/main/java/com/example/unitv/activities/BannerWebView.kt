/*
 * A transparent container that holds a single WebView showing a remote banner page. During
 * construction it sizes the WebView to fill the container, makes it ignore focus and touch, sets
 * up JavaScript and storage, and starts the first load. Every load goes through
 * reloadWithTimestamp, which adds a fresh t parameter. setCustomUrl replaces the stored URL and
 * reloads at once. On detach, loading is stopped, the page is blanked and the WebView is paused.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import banner.BannerWebViewClient

class BannerWebView(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs, 0) {

    val webView: WebView = WebView(context)
    /**
     * This stores the URL without the timestamp, and reloadWithTimestamp adds one on each load.
     */
    var url: String = "https://apps.media-host.example/app/api/backdrop.php"

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.TRANSPARENT)

        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        with(webView) {
            setBackgroundColor(Color.TRANSPARENT)

            // Impede que a WebView roube o foco das setas do controle
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = false

            // Bloqueia totalmente o toque
            setOnTouchListener { _, _ -> true }

            // Remove efeitos de borda de rolagem (aqueles brilhos ao bater no topo)
            overScrollMode = WebView.OVER_SCROLL_NEVER

            val ws: WebSettings = settings
            ws.javaScriptEnabled = true
            ws.domStorageEnabled = true
            ws.databaseEnabled = true
            ws.useWideViewPort = true
            ws.loadWithOverviewMode = true
            ws.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // With this setting the page receives a desktop Chrome user agent instead of the
            // WebView's default.
            ws.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"
            ws.cacheMode = WebSettings.LOAD_DEFAULT

            // The client is given this container rather than the WebView itself.
            webViewClient = BannerWebViewClient(this@BannerWebView)

            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }

        reloadWithTimestamp()
    }

    fun reloadWithTimestamp() {
        val timestamp = System.currentTimeMillis()
        // With the default URL and a time of 42, the result is backdrop.php?t=42, while a URL
        // already holding ?a=1 becomes ?a=1&t=42. The changing value means a cached copy is not
        // reused.
        val finalUrl = if (url.contains("?")) "$url&t=$timestamp" else "$url?t=$timestamp"
        Log.d("BannerWebView", "Carregando Página: $finalUrl")
        webView.loadUrl(finalUrl)
    }

    override fun onDetachedFromWindow() {
        // The three calls share one try block, so if an earlier call throws, the later ones are
        // skipped silently.
        webView.apply { try { stopLoading(); loadUrl("about:blank"); onPause(); } catch (e: Exception) {} }
        super.onDetachedFromWindow()
    }

    fun setCustomUrl(url: String) {
        // Only the base URL is stored, so repeated reloads never stack t parameters.
        this.url = url
        reloadWithTimestamp()
    }
}
