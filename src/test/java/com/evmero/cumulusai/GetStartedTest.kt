/*
 * Covers the Get Started screen. Its main button routes to the hint screens, or to Home once a
 * group is stored, and its overflow menu opens each item's screen, shares the app and logs out.
 * Each check takes the next started intent, which also removes it from the queue, so a loop over
 * several menu items sees exactly the start that belongs to each item.
 */
package com.evmero.cumulusai

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.views.AboutUsActivity
import com.evmero.cumulusai.views.EmailSetupActivity
import com.evmero.cumulusai.views.GetStartedScreenActivity
import com.evmero.cumulusai.views.HintScreensActivity
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.NotificationActivity
import com.evmero.cumulusai.views.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GetStartedTest : AppTest() {
    private fun start() = Robolectric.buildActivity(GetStartedScreenActivity::class.java).setup().get()
    /**
     * Returns and removes the next started intent, so consecutive calls see consecutive starts.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity

    /** Opens the overflow menu and taps one of its items. */
    private fun menu(activity: Activity, item: Int) {
        activity.findViewById<View>(R.id.getstartedivmenuinflater).performClick()
        // The menu is a popup window, so its items are found through the latest popup on the
        // application's shadow.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
    }

    @Test
    fun getStartedOpensTheHintScreens() {
        val screen = start()
        screen.findViewById<View>(R.id.btn_Gotit).performClick()
        assertEquals(HintScreensActivity::class.java.name, next(screen).component!!.className)
        assertTrue(prefs.getBoolean("getstartedclicked", false))
    }

    @Test
    fun getStartedWithASavedGroupGoesHome() {
        // Storing any group row before the screen starts turns the same button's route from the
        // hints to Home.
        DatabaseHelper(context).insertCumulusAiAppsData(context.packageName, "Go for Walk", "", "1", "00:30",
            0, 0, 1, 0, 0, "", "false")
        val screen = start()
        screen.findViewById<View>(R.id.btn_Gotit).performClick()
        assertEquals(HomeActivity::class.java.name, next(screen).component!!.className)
    }

    @Test
    fun menuItemsOpenTheirScreens() {
        val screen = start()
        val opens = mapOf(R.id.createGroup to SettingsActivity::class.java, R.id.aboutUs to AboutUsActivity::class.java,
            R.id.menuNotification to NotificationActivity::class.java, R.id.loginUser to EmailSetupActivity::class.java)
        for ((item, screenClass) in opens) {
            menu(screen, item)
            assertEquals(screenClass.name, next(screen).component!!.className)
        }
        // The login item, last in the map's insertion order, must leave this flag set.
        assertTrue(prefs.getBoolean("isfromLoginOption", false))

        menu(screen, R.id.recommendUs)
        val chooser = next(screen)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must contain the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.evmero.cumulusai"))
    }

    @Test
    fun logoutShowsForALoggedInUserAndLogsOut() {
        prefs.edit().putBoolean("islogin", true).putString("userid", "7").commit()
        val screen = start()
        screen.findViewById<View>(R.id.getstartedivmenuinflater).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // A logged-in user sees no login entry.
        assertEquals(View.GONE, popup.findViewById<View>(R.id.loginLyt).visibility)
        // Unlike on Home, logout here takes effect on the tap, with no confirmation dialog.
        popup.findViewById<View>(R.id.logoutUser).performClick()
        assertFalse(prefs.getBoolean("islogin", true))
        // The user id is overwritten with an empty string rather than removed.
        assertEquals("", prefs.getString("userid", null))
        assertEquals(HomeActivity::class.java.name, next(screen).component!!.className)
        assertEquals("Logout has been successful.", ShadowToast.getTextOfLatestToast())
    }
}
