/*
 * Shows one web page in a WebView, taking the address and the header text from intent extras, with
 * an image that closes the screen. onCreate sets up the view and attaches WebClientClass, which
 * shares the activity's progressDialog, emailIntent and mailToString fields. The client shows and
 * hides the dialog around each page load and turns mailto links into a send intent. The back key
 * walks back through the WebView history before the activity handles it, and onDestroy clears the
 * shared fields.
 */
package com.evmero.cumulusai.views

import android.app.ProgressDialog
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
import com.evmero.cumulusai.utility.AppConstants

@Suppress("OVERRIDE_DEPRECATION")
class WebViewActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var progressDialog: ProgressDialog? = null
    private var titleTxt: TextView? = null
    private var webViewClient: WebClientClass? = null
    /**
     * Filled only by shouldOverrideUrlLoading when a mailto link is tapped, and kept as fields so
     * onDestroy can clear them.
     */
    private var emailIntent: Intent? = null
    private var mailToString: Array<String>? = null
    private var webChromeClient: WebChromeClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val settingsMenuImg = findViewById<ImageView>(R.id.settingsMenuImg)

        settingsMenuImg.setOnClickListener { finish() }
        webView = findViewById<WebView>(R.id.webView)
        titleTxt = findViewById<TextView>(R.id.titleTxt)
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage(AppConstants.LOADING)
        webView?.settings?.javaScriptEnabled = true
        var url: String
        var title = ""

        // If there is no extras bundle, url stays empty. If "weburl" is missing, the !! throws and
        // the outer catch sets url to empty. A missing "title" is caught on its own, so the page
        // still loads and the header keeps the empty default.
        try {
            val bundle = this.intent.extras
            if (bundle == null) {
                url = ""
            } else {
                url = bundle.getString("weburl")!!
                try {
                    title = getIntent().getExtras()!!.getString("title")!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            url = ""
            e.printStackTrace()
        }

        if (title != null) {
            titleTxt!!.text = title
        }

        webView?.loadUrl(url)
        webViewClient = WebClientClass()
        webView?.webViewClient = webViewClient!!

        // With LOAD_NO_CACHE, each page comes from the network and cached copies are ignored.
        webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Render in software
        webView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        webView!!.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        webChromeClient = WebChromeClient()
        webView!!.webChromeClient = webChromeClient

        webView?.loadUrl(url)
        // The back key is handled on key down only. When there is history, the view goes back and
        // returning true consumes the event. Otherwise false passes the key on, so the activity's
        // own back handling closes the screen.
        webView?.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                val webView = view as WebView
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> if (webView.canGoBack()) {
                        webView.goBack()
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }

        // Returning true marks every long click as consumed, so the WebView's own long-press
        // handling does not run.
        webView!!.setOnLongClickListener { true }
    }

    /**
     * Dismisses the loading dialog and drops the references the activity still holds to the view,
     * clients, intent and address array.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (webView != null) {
            webView = null
        }

        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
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

        if (webChromeClient != null)
            webChromeClient = null
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Shows the loading dialog when each page starts and dismisses it when that page finishes. Once
     * the activity is destroyed there is no dialog, and a later page start shows none.
     */
    inner class WebClientClass : WebViewClient() {
        override
        fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // The isShowing check keeps a second page start, such as a redirect arriving before
            // the finish, from showing the dialog again.
            if (progressDialog != null && !progressDialog!!.isShowing()) {
                progressDialog!!.show()
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            if (progressDialog != null && progressDialog!!.isShowing()) {
                progressDialog!!.dismiss()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // A mailto link becomes an ACTION_SEND intent with the recipient, subject, cc and body
            // copied from MailTo. For a link with subject=Hi, EXTRA_SUBJECT is Hi and EXTRA_EMAIL
            // is a one-element array holding the recipient. Returning true stops the WebView from
            // navigating to the link. Other links fall through to the default handling.
            if (url.startsWith("mailto:")) {
                val mailTo = MailTo.parse(url)
                emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent?.setType("text/plain")
                mailToString = arrayOf(mailTo.to)
                emailIntent?.putExtra(Intent.EXTRA_EMAIL, mailToString)
                emailIntent?.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                // EXTRA_CC takes an array, so a single cc string is wrapped. With no cc, the extra
                // is put as null.
                emailIntent?.putExtra(Intent.EXTRA_CC, mailTo.cc?.let { arrayOf(it) })
                emailIntent?.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                startActivity(emailIntent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                // The reload runs right after the send intent starts, so onPageStarted and
                // onPageFinished fire again for the current page.
                view.reload()
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
