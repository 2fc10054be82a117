/*
 * Returning false from shouldOverrideUrlLoading lets the banner's WebView load every link itself
 * rather than passing it to another app.
 */
package banner

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.unitv.activities.BannerWebView

/** Keeps the pages of a banner inside the banner's own WebView. */
class BannerWebViewClient(val banner: BannerWebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false
}
