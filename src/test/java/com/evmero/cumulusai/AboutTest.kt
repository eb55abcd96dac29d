/*
 * Checks the About screen, Home's recommend entry, the update prompt and the daily device
 * analytics, all against the test server. Each test builds activities with Robolectric, acts on
 * their views, then reads either the intent the activity started, through its shadow, or what the
 * server recorded. Answers come back on OkHttp threads, so the tests poll with waitUntil, which
 * idles the main looper between checks. The update test changes the server's update version and
 * restores it in finally, so later tests start from the default.
 */
package com.evmero.cumulusai

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.views.AboutUsActivity
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.TermsAndConditions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

class AboutTest : AppTest() {
    /**
     * The update dialog is told apart from other dialogs by this text in its appNameTv.
     */
    private val updatePrompt = "CumulusAI recommends you to update the Latest Version."

    /**
     * Each call builds a new HomeActivity through create, start and resume, so each call runs
     * Home's startup server calls again.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so a second call after one
     * click returns null.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    @Config(qualifiers = "h1000dp") // room for every row
    fun aboutListsTheServersRecommendedAppsButThisOne() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val list = about.findViewById<RecyclerView>(R.id.recommendUsRecyclerView)
        // The rows are only filled once the server's list arrives, so the test polls until all
        // three are laid out.
        waitUntil { list.childCount == 3 }
        // Names are read in the order the rows are shown, which the next assertion fixes.
        val names = (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.appTitleTxt).text.toString() }
        assertEquals(listOf("Evmero Notes", "Evmero Steps", "Evmero Tasks"), names)
        // Row 1 is the middle app of the list, so the store page opened must carry that app's id.
        list.getChildAt(1).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.evmero.steps", started(about).dataString)
    }

    @Test
    fun aboutContactAndTermsOpenTheirPages() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        about.findViewById<View>(R.id.contactUsBtn).performClick()
        val mail = started(about)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mailhost.example", mail.dataString)
        about.findViewById<View>(R.id.termsOfServiceBtn).performClick()
        // loadedPage also fails unless the started intent targets TermsAndConditions.
        assertEquals("http://vendor.example/products/termsofservice.html", loadedPage(started(about)))
        // The company's name in the footer opens its site on the same screen.
        val footer = about.findViewById<TextView>(R.id.evmeroText)
        (footer.text as Spannable).getSpans(0, footer.text.length, ClickableSpan::class.java).single().onClick(footer)
        // The span's address must also reach TermsAndConditions, because loadedPage checks the
        // target class before reading the WebView.
        assertEquals("http://www.vendor.example", loadedPage(started(about)))
    }

    /**
     * Runs the started intent as Android would, so its extras reach the screen, and returns the
     * WebView's last loaded URL, or null if nothing was loaded.
     */
    private fun loadedPage(intent: Intent): String? {
        assertEquals(TermsAndConditions::class.java.name, intent.component!!.className)
        val terms = Robolectric.buildActivity(TermsAndConditions::class.java, intent).setup().get()
        return shadowOf(terms.findViewById<WebView>(R.id.wv_termconditions)).lastLoadedUrl
    }

    @Test
    fun recommendFromHomeMenuSharesTheAppsText() {
        val home = home()
        home.findViewById<View>(R.id.ivmenuinflater).performClick()
        // The menu is a popup window added to the window manager rather than to the activity's
        // layout, so the last view added there is the popup.
        val menu = Shadow.extract<ShadowWindowManagerImpl>(home.windowManager).views.last()
        menu.findViewById<View>(R.id.recommendUs).performClick()
        val chooser = started(home)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, which is unwrapped here before
        // checking its action and text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(
            "I tried CumulusAI on Android and it is awesome thought you would love it too. Download it at " +
                "https://play.google.com/store/apps/details?id=com.evmero.cumulusai&hl=en-IN",
            share.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    /**
     * Counts the server log lines that mention the call, as a before and after counter of
     * requests.
     */
    private fun requests(call: String) = server.logFile().toFile().readLines().count { call in it }

    /**
     * Returns the latest dialog only if it is showing and has the update prompt, so any other
     * dialog, or none at all, gives null.
     */
    private fun updateDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf {
        it.isShowing && it.findViewById<TextView>(R.id.appNameTv)?.text == updatePrompt
    }

    @Test
    fun updateDialogOnlyWhenTheServersVersionIsHigher() {
        try {
            // The stand-in's version "1" is this build's versionCode: no prompt.
            val asked = requests("forceUpdateDetails")
            home()
            waitUntil { requests("forceUpdateDetails") > asked }
            // After the answer arrives, the sleep and idle give a prompt time to show before its
            // absence is asserted.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(updateDialog())
            // The optional case runs first, then the forced one, which must hide the No button.
            for (forced in listOf(false, true)) {
                server.setForceUpdate("2", forced)
                prefs.edit().remove("activeUserDate").commit() // a new day
                // Clears the earlier iteration's dialog, so getLatestDialog can only find one
                // shown by this launch.
                ShadowDialog.reset()
                val home = home()
                waitUntil { updateDialog() != null }
                val dialog = updateDialog()!!
                assertEquals(if (forced) View.GONE else View.VISIBLE, dialog.findViewById<View>(R.id.noBtn).visibility)
                dialog.findViewById<View>(R.id.yesBtn).performClick()
                assertEquals("https://play.google.com/store/apps/details?id=com.evmero.cumulusai", started(home).dataString)
            }
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests facing an
            // update prompt.
            server.setForceUpdate("1", false)
        }
    }

    @Test
    fun deviceAnalyticsAreSentOnceADay() {
        // A count taken first lets the test expect exactly one new record from this launch.
        val before = server.deviceAnalytics().size
        home()
        waitUntil { server.deviceAnalytics().size == before + 1 }
        val record = server.deviceAnalytics().last()
        assertEquals(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID), record["deviceId"].asString)
        assertEquals(Build.MANUFACTURER, record["deviceName"].asString)
        home() // later the same day
        // The sleep and idle give a second post time to arrive, so the unchanged count shows that
        // none was sent.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, server.deviceAnalytics().size)
    }
}
