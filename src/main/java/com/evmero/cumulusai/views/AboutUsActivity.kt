/*
 * Shows an about screen with a black status bar, a trademark line whose company name opens
 * TermsAndConditions, buttons to e-mail support and open the terms, and a two-column grid of
 * recommended apps fetched with Retrofit. onCreate binds the views, builds the clickable text and
 * starts the fetch only when Utility reports a network. The Retrofit callback hides the spinner
 * and passes the body through the RecommandDataResponseListners interface, which this activity
 * implements, to updateData. An inner WebViewClient turns mailto links into send intents and shows
 * or hides a progress dialog around page loads, and onDestroy clears the fields these use.
 */
package com.evmero.cumulusai.views

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.transition.Fade
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.cast.framework.SessionManager
import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.RecommendUsAdapter
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.listeners.RecommandDataResponseListners
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.RecommendUsData
import com.evmero.cumulusai.utility.Utility

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AboutUsActivity : AppCompatActivity(), RecommandDataResponseListners,
    View.OnClickListener {
    var mWvtermsConditions: WebView? = null
    private var progressDialog: ProgressDialog? = null
    private var webViewClient: WebClientClass? = null
    private var webChromeClient: WebChromeClient? = null
    /**
     * Prefix that WebClientClass checks to decide whether a URL is a mail link rather than a page
     * to load.
     */
    private val mailto = "mailto:"
    /**
     * MIME type given to the send intent built from a mailto link.
     */
    private val TEXT_TO_PLAIN = "text/plain"
    private val recdata: ArrayList<RecommendUsData> = ArrayList()
    private val contactUsMail = "support@mailhost.example"

    private var imageView: ImageView? = null
    private var recommendUsAdapter: RecommendUsAdapter? = null
    private var termsofserviceurl: String? = null
    private var sm: SessionManager? = null
    private var recyclerView: RecyclerView? = null
    var button_back: ImageView? = null
    var contactUsBtn:Button?=null
    var termsOfServiceBtn:Button?=null


    /**
     * Points at this activity once onCreate runs, so the Retrofit callback reaches updateData
     * through the interface method.
     */
    var recommandDataResponseListners: RecommandDataResponseListners? = null

    var evmeRoRecommendsTv: TextView? = null
    var nonetWorkTextView: TextView? = null
    var evmeroText: TextView? = null
    var progressgbar: ProgressBar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us_new)

        recyclerView = findViewById(R.id.recommendUsRecyclerView)
        evmeroText = findViewById(R.id.evmeroText)
        button_back = findViewById(R.id.backIcon)
        contactUsBtn = findViewById(R.id.contactUsBtn)
        termsOfServiceBtn = findViewById(R.id.termsOfServiceBtn)
        progressgbar = findViewById(R.id.progressgbar)
        // The fade is installed as the window's enter transition before overlap is turned off for
        // it.
        fadeInAnimation()
        window.setAllowEnterTransitionOverlap(false)

        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true // ✅ Controls icon color
        // Runs after the status bar color and icon appearance are set, so anything it changes on
        // the window applies last.
        Utility.statusBarColorHintScreenAboutUs(this@AboutUsActivity);
        nonetWorkTextView = findViewById(R.id.nonetWorkTextView)


        val fullText = "CumulusAI  and the CumulusAI Logo are the trademarks of Acme Tools Inc. All Rights Reserved."
        val spannableString = SpannableString(fullText)
        // With LinkMovementMethod set on the TextView below, a touch inside the span's range calls
        // onClick instead of being ignored.
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                FirebaseAnalyticsInstance.sendEvent(this@AboutUsActivity, getString(R.string.about_us_screen), getString(R.string.about_us_screen_ufl_link_clicked))
                val intent = Intent(this@AboutUsActivity, TermsAndConditions::class.java)
                // This opens the same screen as the terms button, with the Open_EvmeRo_URL
                // flag set to true. The terms button never sets it.
                intent.putExtra("Open_EvmeRo_URL", true)
                startActivity(intent)
            }
        }

        // Start index of the company name
        val naidocStart = fullText.indexOf("Acme Tools Inc.")
        // The searched company name is 15 characters including its final period, so this end index
        // covers exactly that name. If the name or its length changes in fullText, indexOf can
        // return -1 or the range can miss it, and setSpan then fails.
        val naidocEnd = naidocStart + 15

        // Set clickable span
        spannableString.setSpan(clickableSpan, naidocStart, naidocEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Colors the same range as the clickable span so the link stands out from the rest of the
        // sentence.
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, android.R.color.holo_red_light)),
            naidocStart,
            naidocEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        evmeroText!!.text = spannableString

        // Make clickable & set link color
        evmeroText!!.movementMethod = LinkMovementMethod.getInstance()
        // Background color drawn briefly while the span is pressed.
        evmeroText!!.highlightColor = getColor(R.color.light_red)
        recommandDataResponseListners = this

        //get recommands data
        if (Utility.isNetworkAvailable(this@AboutUsActivity)) {
            getRecommendsdata()
        } else {
            progressgbar!!.visibility = View.GONE
            nonetWorkTextView!!.visibility= View.VISIBLE
        }


        contactUsBtn!!.setOnClickListener { view ->
            FirebaseAnalyticsInstance.sendEvent(this@AboutUsActivity,
                getString(R.string.about_us_screen), getString(R.string.about_us_screen_contact_us))

            // ACTION_SENDTO with a mailto URI offers only apps that handle mail. If none is
            // installed, startActivity throws ActivityNotFoundException and a toast is shown
            // instead.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$contactUsMail"))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(getApplicationContext(), "Mail account not configured.", Toast.LENGTH_SHORT).show()
            }

        }


        termsOfServiceBtn!!.setOnClickListener { view ->
            FirebaseAnalyticsInstance.sendEvent(this@AboutUsActivity,
                getString(R.string.about_us_screen), getString(R.string.about_us_screen_terms_of_terms_clicked))
            startActivity(Intent(this@AboutUsActivity, TermsAndConditions::class.java))
        }

        button_back!!.setOnClickListener { view -> finish() }
    }

    /**
     * Sets a 500 ms fade as the window's enter transition.
     */
    fun fadeInAnimation() {
        val fade=Fade()
        fade.setDuration(500)
        getWindow().setEnterTransition(fade)

    }


    /**
     * Builds a fresh adapter from the filtered list on each call and shows it in a two-column
     * grid. For example, five entries where one is this app's package leave four, shown as two
     * rows of two.
     */
    private fun updateData(recdata: ArrayList<RecommendUsData>) {
        val filteredList = ArrayList<RecommendUsData>()

        // Entries for this app and com.evmero.redgreen are dropped, so neither appears in the
        // recommendations. An empty or fully filtered list still gets an adapter.
        for (item in recdata) {
            if (!item.packageName.equals("com.evmero.cumulusai") &&
                !item.packageName.equals("com.evmero.redgreen")) {
                filteredList.add(item)
            }
        }
        recommendUsAdapter = RecommendUsAdapter(filteredList, this)
        recyclerView!!.layoutManager = GridLayoutManager(this, 2)
        recyclerView!!.adapter = recommendUsAdapter
    }


    /**
     * Drops the references to the WebView, dialog, clients, mail intent and address array so this
     * activity no longer keeps them reachable after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mWvtermsConditions != null) {
            mWvtermsConditions = null
        }
        if (progressDialog != null) {
            progressDialog = null
        }
        if (webViewClient != null) {
            webViewClient = null
        }
        if (webChromeClient != null) {
            webChromeClient = null
        }
        if (emailIntent != null) {
            emailIntent = null
        }
        if (mailToString != null) {
            mailToString = null
        }
    }

    /**
     * Entry point for the fetched list. The Retrofit callback reaches it through
     * recommandDataResponseListners.
     */
    override fun recommandDataResponseListners(data: ArrayList<RecommendUsData>) {
        updateData(data)
    }

    /**
     * Couples page loading to progressDialog and intercepts mail links. Every dialog call is
     * skipped while progressDialog is null.
     */
    inner class WebClientClass : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (progressDialog != null && !progressDialog!!.isShowing) {
                progressDialog!!.show()
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }

        /**
         * A mailto URL is not loaded. Its To address is wrapped in an array because EXTRA_EMAIL
         * takes a String array, and subject, cc and body are copied into an ACTION_SEND intent.
         * The page is reloaded and true tells the WebView the URL was handled. Any other URL goes
         * to the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return if (url.startsWith(mailto)) {
                val mailTo = MailTo.parse(url)
                emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent!!.type = TEXT_TO_PLAIN
                mailToString = arrayOf(mailTo.to)
                emailIntent!!.putExtra(Intent.EXTRA_EMAIL, mailToString)
                emailIntent!!.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                emailIntent!!.putExtra(Intent.EXTRA_CC, mailTo.cc)
                emailIntent!!.putExtra(Intent.EXTRA_TEXT, mailTo.body)
                startActivity(emailIntent)
                view.reload()
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    /**
     * Handles only the back icon's id, sending it through onBackPressed, which also calls finish.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.backIcon) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Filled by WebClientClass for the latest mailto link and cleared in onDestroy.
     */
    private var emailIntent: Intent? = null
    private var mailToString: Array<String>? = null

    private fun getRecommendsdata() {
        // ApiClient.aboutus() supplies the Retrofit instance for this request, and the platform
        // string "android" is passed to the endpoint.
        val apiInterface: ApiInterface = ApiClient.aboutus()!!.create(ApiInterface::class.java)
        val call: Call<ArrayList<RecommendUsData>> = apiInterface.getRecommendsdata("android")!!
        // enqueue runs the request off the main thread. On Android, Retrofit delivers these
        // callbacks on the main thread, so the views can be touched here.
        call.enqueue(object :Callback<ArrayList<RecommendUsData>>{
            override fun onResponse(
                call: Call<ArrayList<RecommendUsData>>,
                response: Response<ArrayList<RecommendUsData>>
            ) {
                // The spinner is hidden first. If the body is null, for example on an unsuccessful
                // response, the non-null assertion throws, the catch prints it, and no grid is
                // built.
                try {
                    progressgbar!!.visibility=View.GONE

                    recommandDataResponseListners!!.recommandDataResponseListners(
                        response.body()!!
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A failed request does nothing here, so the progress bar stays visible and no message
            // is shown.
            override fun onFailure(call: Call<ArrayList<RecommendUsData>>, t: Throwable) {
            }

        })
    }

}
