/*
 * Drives each onboarding permission screen under Robolectric and checks where it leads. Each test
 * clicks a screen's button, reads the Intent it started from the shadow activity, then simulates
 * the user's answer. For a settings-based step that means changing the overlay or usage-access
 * state and cycling pause/resume. For a runtime step it means answering the last permission
 * request. It then checks which screen started next and that the step is finishing. `answer` reads
 * the activity's last permission request, so it is only valid after a click has made the activity
 * ask. The skip test shows that routing depends on the "isFromHomePermissions" preference.
 */
package com.evmero.cumulusai

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.evmero.cumulusai.service.MonitorService
import com.evmero.cumulusai.views.ConfigureAppsActivity
import com.evmero.cumulusai.views.DeviceSettingsPermissionsActivity1
import com.evmero.cumulusai.views.DeviceSettingsPermissionsActivity2
import com.evmero.cumulusai.views.GetStartedScreenActivity
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.RuntimePermissionsActivity1
import com.evmero.cumulusai.views.RuntimePermissionsActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

class PermissionStepsTest : AppTest() {
    /**
     * Each call removes the oldest unread started Intent from the shadow's queue, so consecutive
     * calls see successive starts; it returns null once nothing is left.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** What the user answers to the system's permission prompt that the activity asked for last. */
    private fun answer(activity: Activity, granted: Boolean) {
        // lastRequestedPermission exists only after the activity called requestPermissions; a
        // later request replaces it.
        val request = shadowOf(activity).lastRequestedPermission
        // Granting on the shadow application makes later checkSelfPermission calls agree with the
        // callback; a denial leaves the permission ungranted.
        if (granted) shadowOf(application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result. For example, a request for two
        // permissions answered with granted = false passes [DENIED, DENIED].
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    private val application get() = context as android.app.Application

    /**
     * Writes the usage-stats app-op for this app's own uid; the tests treat MODE_DEFAULT as not
     * yet allowed and MODE_ALLOWED as granted.
     */
    private fun setUsageAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode)

    @Test
    fun overlayStepOpensItsSettingsAndMovesOnOnceGranted() {
        setUsageAccess(AppOpsManager.MODE_DEFAULT)
        val controller = Robolectric.buildActivity(DeviceSettingsPermissionsActivity1::class.java).setup()
        click(controller.get(), R.id.gotitBtn)
        val settings = next(controller.get())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The package: URI points the system's overlay screen at this app's own toggle.
        assertEquals("package:${context.packageName}", settings.dataString)

        // Granting and then cycling pause/resume mimics the user coming back from the settings
        // screen; the step is expected to recheck on resume and move on.
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        assertEquals(DeviceSettingsPermissionsActivity2::class.java.name, next(controller.get()).component!!.className)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun usageAccessStepOpensItsSettingsAndMovesOnOnceGranted() {
        // A settings activity with an ACTION_USAGE_ACCESS_SETTINGS filter and CATEGORY_DEFAULT is
        // registered so the step's implicit Intent resolves to something.
        val settingsApp = ComponentName("com.android.settings", "com.android.settings.UsageAccess")
        shadowOf(context.packageManager).addActivityIfNotPresent(settingsApp)
        shadowOf(context.packageManager).addIntentFilterForActivity(settingsApp,
            IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        setUsageAccess(AppOpsManager.MODE_DEFAULT)
        val controller = Robolectric.buildActivity(DeviceSettingsPermissionsActivity2::class.java).setup()
        // The label follows the permission state: "Allow" while access is at MODE_DEFAULT, "Next"
        // after a resume with MODE_ALLOWED.
        assertEquals("Allow", controller.get().findViewById<Button>(R.id.gotitBtn).text)
        click(controller.get(), R.id.gotitBtn)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next(controller.get()).action)

        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        assertEquals("Next", controller.get().findViewById<Button>(R.id.gotitBtn).text)
        assertEquals(RuntimePermissionsActivity1::class.java.name, next(controller.get()).component!!.className)
        // As Next does, moving on closes this step, so Back from the next one doesn't reopen it.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun phoneStateStepAsksAndMovesOnOnceGranted() {
        val phone = Robolectric.buildActivity(RuntimePermissionsActivity1::class.java).setup().get()
        click(phone, R.id.gotitBtn)
        // Checked by membership, so the request may carry other permissions alongside
        // READ_PHONE_STATE.
        assertTrue(Manifest.permission.READ_PHONE_STATE in shadowOf(phone).lastRequestedPermission.requestedPermissions)
        answer(phone, granted = true)
        assertEquals(RuntimePermissionsActivity2::class.java.name, next(phone).component!!.className)
        assertTrue(phone.isFinishing)
    }

    @Test
    fun locationStepAsksTwiceThenStartsTheMonitorAndMovesOn() {
        val location = Robolectric.buildActivity(RuntimePermissionsActivity2::class.java).setup().get()
        click(location, R.id.gotitBtn)
        // The location step first shows its own dialog; only its yes button leads to the system
        // request.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(location).lastRequestedPermission.requestedPermissions)
        answer(location, granted = true)
        // Granting fine location makes the step ask a second time, for
        // FOREGROUND_SERVICE_LOCATION. Only after that grant do the service start and the next
        // screen follow.
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_LOCATION in shadowOf(location).lastRequestedPermission.requestedPermissions)
        answer(location, granted = true)
        // nextStartedService pops the oldest started service Intent, so this one is consumed.
        assertEquals(MonitorService::class.java.name, shadowOf(location).nextStartedService.component!!.className)
        assertEquals(GetStartedScreenActivity::class.java.name, next(location).component!!.className)
    }

    @Test
    fun aDeniedPermissionKeepsTheStep() {
        val phone = Robolectric.buildActivity(RuntimePermissionsActivity1::class.java).setup().get()
        click(phone, R.id.gotitBtn)
        // The denial is answered through the callback without granting anything at the shadow
        // application.
        answer(phone, granted = false)
        // Nothing was started after the system's prompt.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(phone).action)

        val location = Robolectric.buildActivity(RuntimePermissionsActivity2::class.java).setup().get()
        click(location, R.id.gotitBtn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        answer(location, granted = false)
        // The last request still carries 101, the code of the request that was just denied, so the
        // step issued no further request.
        assertEquals(101, shadowOf(location).lastRequestedPermission.requestCode)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(location).action)
    }

    @Test
    fun skipGoesToGetStartedOrBackToTheFlowThatAskedForThePermissions() {
        setUsageAccess(AppOpsManager.MODE_DEFAULT)
        // Builds a fresh activity for each step, so Intents queued by one step never mix with
        // another's.
        fun skip(step: Class<out Activity>): String {
            val activity = Robolectric.buildActivity(step).setup().get()
            click(activity, R.id.skipBtn)
            return next(activity).component!!.className
        }
        val steps = listOf(DeviceSettingsPermissionsActivity1::class.java, DeviceSettingsPermissionsActivity2::class.java,
            RuntimePermissionsActivity1::class.java, RuntimePermissionsActivity2::class.java)
        // The step's class name is the assertion message, so a failure names the step.
        for (step in steps) assertEquals(step.name, GetStartedScreenActivity::class.java.name, skip(step))

        // commit() writes synchronously, so the activities built next already read the flag.
        prefs.edit().putBoolean("isFromHomePermissions", true).commit()
        // With the flag set, the first three steps lead to ConfigureAppsActivity and the last one
        // to HomeActivity.
        val fromHome = listOf(ConfigureAppsActivity::class.java, ConfigureAppsActivity::class.java,
            ConfigureAppsActivity::class.java, HomeActivity::class.java).map { it.name }
        assertEquals(fromHome, steps.map { skip(it) })
    }
}
