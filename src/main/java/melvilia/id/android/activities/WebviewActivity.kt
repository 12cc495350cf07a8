/*
 * Shows in a WebView the page named by the "url" extra, which ContactUsActivity.openWebView
 * supplies.
 */
package melvilia.id.android.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import melvilia.id.android.R
import android.webkit.WebView

class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val webView = findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.loadsImagesAutomatically = true
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // With a plain WebViewClient set, links followed on the page stay inside this WebView
        // instead of opening an outside browser.
        webView.webViewClient = WebViewClient()

        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra("url"))
    }
}
