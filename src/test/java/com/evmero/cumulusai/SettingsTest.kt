/*
 * Covers the account actions of SettingsActivity and HomeActivity. It checks the Intents opened
 * for rating, contact and notifications, and the chooser fallback when no app handles the store
 * link. It also covers account deletion against the local test server. `logIn` calls the server's
 * login, OTP and token endpoints through OkHttp and stores the same preferences the app's login
 * stores. The deletion tests then wait for the background call to end before checking preferences,
 * the local database, toasts and the next screen.
 */
package com.evmero.cumulusai

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.views.EmailSetupActivity
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.NotificationActivity
import com.evmero.cumulusai.views.SettingsActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /** One call to the stand-in's HTTP API. */
    private fun api(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        // The body is null for GET and DELETE; OkHttp rejects a null body for POST, so POST
        // callers must pass one.
        val request = Request.Builder().url(server.otpBaseUrl() + path).method(method, body?.toRequestBody("application/json".toMediaType()))
        if (token != null) request.header("Authorization", token)
        // use() closes the response; the body must parse as a JSON object, or the call throws.
        OkHttpClient().newCall(request.build()).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Logs the address in at the stand-in (login, OTP, JWT) and stores what the app's login stores; returns the token. */
    private fun logIn(email: String): String {
        api("POST", "login", """{"emailId":"$email"}""")
        // The OTP is looked up for the same address; the "data" object carries the userId stored
        // below.
        val user = api("POST", "verifyOTP", """{"emailId":"$email","otp":"${TestServer.otpFor(email)}"}""")["data"].asJsonObject
        // The token is kept with its "Bearer " prefix, the form the Authorization header is sent
        // in.
        val token = "Bearer " + api("GET", "createJWTToken?deviceUniqueId=settings-test")["data"].asString
        // commit() writes synchronously, so the activities built afterwards already read the
        // logged-in state.
        prefs.edit().putBoolean("islogin", true).putString("userid", user["userId"].asString).putString("jwToken", token).commit()
        return token
    }

    private fun deleteAccount(settings: SettingsActivity) {
        settings.findViewById<View>(R.id.deleteUserAccountLyt).performClick()
        // Deletion goes through a confirmation dialog, so yes is tapped on the latest one.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
    }

    @Test
    fun rateContactAndNotificationsOpenTheirScreens() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.deleteUserAccountLyt).visibility) // logged out
        settings.findViewById<View>(R.id.rateUsLyt).performClick()
        // rate_now sits in the rating dialog that rateUsLyt opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rate_now).performClick()
        val store = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.evmero.cumulusai&hl=en-IN", store.dataString)
        settings.findViewById<View>(R.id.contactUsLyt).performClick()
        val mail = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example", mail.dataString)
        settings.findViewById<View>(R.id.notificationLyt).performClick()
        assertEquals(NotificationActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun rateNowWithNoAppForTheStoreLinkOffersTheChooser() {
        // Android starts only what some app handles; the system's chooser is always there.
        shadowOf(context as Application).checkActivities(true)
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(context.packageManager).addIntentFilterForActivity(chooser,
            IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rateUsLyt).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rate_now).performClick()
        val offered = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, offered.action)
        // The older, untyped getParcelableExtra is deprecated.
        @Suppress("DEPRECATION")
        assertEquals("https://play.google.com/store/apps/details?id=com.evmero.cumulusai&hl=en-IN",
            offered.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun deleteAccountDeletesItAtTheServerAndHereThenAsksForAnEmail() {
        val token = logIn("settings-delete@test.example")
        val userId = prefs.getString("userid", "")!!
        // A stored group lets the test prove that deletion also clears the local database.
        DatabaseHelper(context).insertCumulusAiAppsData(context.packageName, "Go for Walk", "", "1", "00:30", 1, 0, 1, 1, 0, "", "")
        assertEquals(1, DatabaseHelper(context).getCumulusAiAppsDataList(context).size)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        deleteAccount(settings)
        var next: Intent? = null
        // The deletion finishes asynchronously, so the test waits until some activity has been
        // started.
        waitUntil { next = shadowOf(settings).nextStartedActivity; next != null }
        assertEquals(EmailSetupActivity::class.java.name, next!!.component!!.className)
        // The defaults are the opposite of the expected values, so a missing key fails. A null
        // default for userid means "" can only come from a stored empty string.
        assertEquals(false, prefs.getBoolean("islogin", true))
        assertEquals("", prefs.getString("userid", null))
        assertTrue(DatabaseHelper(context).getCumulusAiAppsDataList(context).isEmpty())
        // Deleting again with the same token returns "No such user.", which shows the server
        // really removed the account.
        assertEquals("No such user.", api("DELETE", "deleteUser?userId=$userId", token = token)["message"].asString)
    }

    @Test
    fun deleteRefusedByTheServerKeepsTheAccount() {
        logIn("settings-refused@test.example")
        // A token the server refuses makes the delete call fail.
        prefs.edit().putString("jwToken", "Bearer expired").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        deleteAccount(settings)
        // The error toast marks the end of the failed call. After it, login is still stored as
        // true, against a false default, and no screen was started.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong." }
        assertEquals(true, prefs.getBoolean("islogin", false))
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun deleteFromHomeRefusedByTheServerKeepsTheAccount() {
        logIn("home-refused@test.example")
        prefs.edit().putString("jwToken", "Bearer expired").commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The home screen's delete popup is opened directly instead of through a menu.
        home.showDeleteUserPopup()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong." }
        assertEquals(true, prefs.getBoolean("islogin", false))
    }
}
