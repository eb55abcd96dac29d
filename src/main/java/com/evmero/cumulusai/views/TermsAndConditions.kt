/*
 * Shows one web page in a WebView, choosing the terms page or the site's home page from a boolean
 * intent extra and setting the header title to match. The nested WebViewClient catches mailto:
 * links and turns them into an ACTION_SEND email intent built from the parsed address, subject, cc
 * and body, then reloads the page. The Back key first walks back through the WebView's history and
 * reaches the activity only once no history is left, while the header arrow closes the activity
 * directly.
 */
package com.evmero.cumulusai.views

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evmero.cumulusai.R

class TermsAndConditions : AppCompatActivity() {

    private var webChromeClient: WebChromeClient? = null
    private var termsConditions: WebView? = null
    private var emailIntent: Intent? = null
    private var mailToString: Array<String>? = null

    var headerbackrr: ImageView? = null
    var textmodulename: TextView? = null
    private var webViewClient: WebClientClass? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.terms_conditions)
        termsConditions = findViewById<WebView>(R.id.wv_termconditions)
        // JavaScript is switched on for every page this WebView loads, including pages reached by
        // following links.
        termsConditions!!.settings.javaScriptEnabled = true

        textmodulename = findViewById<TextView>(R.id.textmodulename)

        headerbackrr = findViewById<ImageView>(R.id.headerback)
        // The listener set just below replaces this one, so tapping the header arrow ends up
        // calling finish() directly.
        headerbackrr!!.setOnClickListener { onBackPressed() }

        headerbackrr!!.setOnClickListener { v -> finish() }

        webViewClient = WebClientClass()
        termsConditions!!.setWebViewClient(webViewClient)
        // Every load goes to the network instead of the cache, so the page is fetched fresh each
        // time the activity opens.
        termsConditions!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // This WebView draws its page in software instead of through a hardware layer.
        termsConditions!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        termsConditions!!.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        webChromeClient = WebChromeClient()
        termsConditions!!.setWebChromeClient(webChromeClient)

        var loadURL = "http://vendor.example/products/termsofservice.html"
        // getBooleanExtra returns false when the extra is missing, so only a caller that puts true
        // under this key gets the alternate page and title; every other launch shows the terms
        // page.
        if (getIntent() != null && getIntent().getBooleanExtra("Open_EvmeRo_URL", false)) {
            textmodulename!!.setText("Sample Company")
            loadURL = "http://www.vendor.example"
        } else {
            textmodulename!!.setText("Terms Of Service")
        }
        termsConditions!!.loadUrl(loadURL)
        // Back key navigates back inside the web view history when possible
        termsConditions!!.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                val webView = view as WebView
                // When there is no history left, false is returned so the
                // activity handles Back itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    /**
     * Clears the references held in the fields; emailIntent and mailToString are only set once a
     * mailto link has been followed.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (termsConditions != null) {
            termsConditions = null
        }
        if (webViewClient != null) {
            webViewClient = null
        }
        if (emailIntent != null) {
            emailIntent = null
        }
        if (mailToString != null) {
            mailToString = null
        }

        if (webChromeClient != null) {
            webChromeClient = null
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Inner so it can reach the activity's startActivity and store the email intent in the
     * activity's fields.
     */
    inner class WebClientClass : WebViewClient() {
        override fun onPageStarted(webView: WebView, url: String, bitmap: Bitmap?) {
            super.onPageStarted(webView, url, bitmap)
        }

        override fun onPageFinished(webView: WebView, url: String) {
            super.onPageFinished(webView, url)
        }

        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            if (url.startsWith("mailto:")) {
                val mailTo = MailTo.parse(url)
                emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent!!.setType("text/plain")
                // EXTRA_EMAIL and EXTRA_CC take string arrays, so the single parsed address is
                // wrapped; cc is passed as null when the link has none.
                mailToString = arrayOf(mailTo.getTo())
                emailIntent!!.putExtra(Intent.EXTRA_EMAIL, mailToString)
                emailIntent!!.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject())
                emailIntent!!.putExtra(Intent.EXTRA_CC, mailTo.getCc()?.let { arrayOf(it) })
                emailIntent!!.putExtra(Intent.EXTRA_TEXT, mailTo.getBody())

                startActivity(emailIntent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                // Returning true keeps the WebView from loading the mailto URL itself; the page is
                // reloaded once the email app has been started.
                webView.reload()
                return true
            }
            // Any other URL falls through to the default handling, which lets the WebView load it
            // in place rather than handing it to a browser.
            return super.shouldOverrideUrlLoading(webView, url)
        }
    }
}
