/*
 * Walks the onboarding pagers: the tutorials, the hint screens before app setup, and the battery
 * hints reached from the usage step. Every tap goes through click, which idles the main looper so
 * page changes and started screens are in place before the checks. Each pager is also opened a
 * second time to check that its skip button takes the same exit as finishing the pages.
 */
package com.evmero.cumulusai

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.evmero.cumulusai.utility.PrefManager
import com.evmero.cumulusai.views.BatteryHintScreensActivity
import com.evmero.cumulusai.views.ConfigureAppsActivity
import com.evmero.cumulusai.views.DeviceSettingsPermissionsActivity1
import com.evmero.cumulusai.views.DeviceSettingsPermissionsActivity2
import com.evmero.cumulusai.views.HintScreensActivity
import com.evmero.cumulusai.views.TutorialsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

class OnboardingTest : AppTest() {
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Lets posted page changes and starts run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tutorialsPageToDoneOrSkipToTheOverlayStep() {
        val tutorials = Robolectric.buildActivity(TutorialsActivity::class.java).setup().get()
        // Three taps move the pager from page 0 to page 3, where the button turns to Done.
        repeat(3) { click(tutorials, R.id.gotitBtn) }
        assertEquals(3, tutorials.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("Done", tutorials.findViewById<Button>(R.id.gotitBtn).text)
        click(tutorials, R.id.gotitBtn)
        assertEquals(DeviceSettingsPermissionsActivity1::class.java.name, next(tutorials).component!!.className)
        assertTrue(tutorials.isFinishing)
        // Finishing the tutorials also clears the first-launch flag.
        assertFalse(PrefManager(context).isFirstTimeLaunch())

        val skipped = Robolectric.buildActivity(TutorialsActivity::class.java).setup().get()
        click(skipped, R.id.skipBtn)
        assertEquals(DeviceSettingsPermissionsActivity1::class.java.name, next(skipped).component!!.className)
    }

    @Test
    fun hintScreensPageToDoneAndOpenAppConfiguration() {
        val hints = Robolectric.buildActivity(HintScreensActivity::class.java).setup().get()
        click(hints, R.id.gotitBtn1)
        click(hints, R.id.gotitBtn2)
        // Each hint page has its own button, so two taps leave the pager on page 2.
        assertEquals(2, hints.findViewById<ViewPager>(R.id.view_pager).currentItem)
        click(hints, R.id.gotitBtn3)
        val intent = next(hints)
        assertEquals(ConfigureAppsActivity::class.java.name, intent.component!!.className)
        // The default of true makes a missing extra fail: the extra must be present and false.
        assertFalse(intent.getBooleanExtra("isFromGroup", true))

        val skipped = Robolectric.buildActivity(HintScreensActivity::class.java).setup().get()
        click(skipped, R.id.skipBtn1)
        assertEquals(ConfigureAppsActivity::class.java.name, next(skipped).component!!.className)
    }

    @Test
    fun batteryHintsFromTheUsageStepEndInTheAppDetailsSettings() {
        // The manufacturer is set before the usage step starts, so that the step shows its popup.
        ShadowBuild.setManufacturer("OnePlus")
        val usage = Robolectric.buildActivity(DeviceSettingsPermissionsActivity2::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertEquals(BatteryHintScreensActivity::class.java.name, next(usage).component!!.className)

        val hints = Robolectric.buildActivity(BatteryHintScreensActivity::class.java).setup().get()
        click(hints, R.id.gotitBtn1)
        assertEquals(1, hints.findViewById<ViewPager>(R.id.view_pager).currentItem)
        click(hints, R.id.gotitBtn2)
        val intent = next(hints)
        // The last hint opens the system app details page for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${context.packageName}", intent.dataString)
        assertTrue(hints.isFinishing)
        // Seeing the hints stores this flag.
        assertTrue(prefs.getBoolean("batteryPermision", false))

        val skipped = Robolectric.buildActivity(BatteryHintScreensActivity::class.java).setup().get()
        click(skipped, R.id.skipBtn1)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(skipped).action)

        // Once the hints were seen, the usage step no longer shows the popup.
        val latest = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(DeviceSettingsPermissionsActivity2::class.java).setup()
        // Identity comparison: the same dialog object means that building the usage step again
        // showed no new one.
        assertTrue(latest === ShadowDialog.getLatestDialog())
    }
}
