package com.evmero.cumulusai

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.views.DetailsScreenActivity
import com.evmero.cumulusai.views.EmailSetupActivity
import com.evmero.cumulusai.views.EmailVerificationActivity
import com.evmero.cumulusai.views.GetStartedScreenActivity
import com.evmero.cumulusai.views.HomeActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Logs in through the app's own screens: the address on EmailSetupActivity, the mailed OTP on EmailVerificationActivity. */
fun AppTest.logIn(email: String, otp: (String) -> String = { it }): EmailVerificationActivity {
    val setup = Robolectric.buildActivity(EmailSetupActivity::class.java).setup().get()
    setup.findViewById<EditText>(R.id.editText_email).setText(email)
    setup.findViewById<View>(R.id.btn_emaildone).performClick()
    waitUntil { shadowOf(setup).peekNextStartedActivity() != null }
    val verify = Robolectric.buildActivity(EmailVerificationActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
    val boxes = listOf(R.id.otp0, R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5)
    otp(TestServer.otpFor(email)).forEachIndexed { i, c -> verify.findViewById<EditText>(boxes[i]).setText(c.toString()) }
    verify.findViewById<View>(R.id.verify_btn).performClick()
    return verify
}

/** An installed app and a group of it, reminding every 30 minutes, saved as SelectActivitiesScreen saves one (not yet synced). */
fun AppTest.saveGroup(pkg: String): DatabaseHelper {
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg }
    })
    return DatabaseHelper(context).also {
        it.insertCumulusAiAppsData(pkg, "Go for Walk", "", "5", "00:30", 300, 0, 1, 0, 1, "17/12/2026 10:00", "false")
    }
}

/** A view of the first row of Home's groups list. */
fun rowView(home: Activity, id: Int): View {
    shadowOf(Looper.getMainLooper()).idle()
    return home.findViewById<RecyclerView>(R.id.recyclerViewOverView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(id)
}

/** The logged-in user's groups as the server stand-in keeps them. */
fun AppTest.serverGroups(): JsonArray =
    serverCall("GET", "getUserActivities?userId=" + prefs.getString("userid", "")).getAsJsonObject("data").getAsJsonArray("userActivitiesList")

/** A call to the server stand-in with the app's stored token; the answer's envelope. */
fun AppTest.serverCall(method: String, path: String): JsonObject {
    val c = URL(server.otpBaseUrl() + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Authorization", prefs.getString("jwToken", ""))
    return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
}

/** What a new process of the app starts with: no database helper kept from before. */
fun AppTest.newProcess() {
    DatabaseHelper::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

class AccountTest : AppTest() {
    private fun email() = "t3-${System.nanoTime()}@example.com"

    @Test
    fun emailAndOtpLogTheUserIn() {
        val email = email()
        val logged = StringBuilder()
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        val verify = logIn(email)
        waitUntil { prefs.getBoolean("islogin", false) && shadowOf(verify).peekNextStartedActivity() != null }
        // The requests and answers are not logged: neither the OTP nor the token stands in the log.
        assertFalse(logged.contains(TestServer.otpFor(email)) || logged.contains(prefs.getString("jwToken", "")!!.substringAfter(' ')))
        assertEquals(GetStartedScreenActivity::class.java.name, shadowOf(verify).nextStartedActivity.component!!.className)
        assertTrue(prefs.getString("userid", "")!!.isNotEmpty())
        assertTrue(prefs.getString("jwToken", "")!!.startsWith("Bearer "))
        // The stored token is one that the server issued: it accepts it.
        assertEquals(200, serverCall("GET", "getUserActivities?userId=" + prefs.getString("userid", "")).get("statusCode").asInt)
    }

    @Test
    fun aWrongOtpIsRefused() {
        val verify = logIn(email()) { otp -> ((otp[0] - '0' + 1) % 10).toString() + otp.substring(1) }
        // The server's refusal is shown, the boxes are emptied for another try, and the user is not logged in.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Invalid OTP.", ShadowToast.getTextOfLatestToast())
        assertEquals("", verify.findViewById<EditText>(R.id.otp0).text.toString())
        assertFalse(prefs.getBoolean("islogin", false))
        assertEquals("", prefs.getString("userid", ""))
    }

    @Test
    @Config(qualifiers = "h640dp") // room for the verify button
    fun aServerErrorOnVerifyOrTokenEndsTheWaitWithAMessage() {
        server.failNext("POST verifyOTP", 500)
        server.failNext("GET createJWTToken", 500)
        fun endsWithAMessage(toasts: Int) {
            waitUntil { ShadowToast.shownToastCount() == toasts }
            assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        val verify = logIn(email())
        endsWithAMessage(1)
        // Tried again with the same OTP: the token call's error.
        verify.findViewById<View>(R.id.verify_btn).touch()
        endsWithAMessage(2)
        assertFalse(prefs.getBoolean("islogin", false))
    }

    private fun signInResult(email: String) = Intent()
        .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(android.accounts.Account(email, "com.google")))
        .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)

    private fun assertLoggedInByGoogle(email: String) {
        // Logged in, and the group kept on the device is uploaded for the user.
        waitUntil { prefs.getBoolean("islogin", false) && serverGroups().size() == 1 }
        assertEquals(email, prefs.getString("adminEmail", ""))
        // No OTP was mailed: the login call said googleLogin "true".
        assertFalse(server.logFile().toFile().readText().contains("OTP for $email"))
    }

    /** Hands the account back to the sign-in that the activity started. */
    private fun handBackSignIn(activity: Activity, email: String) {
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, signInResult(email))
    }

    private fun signInFrom(activity: Activity, email: String) {
        handBackSignIn(activity, email)
        assertLoggedInByGoogle(email)
    }

    /** Home, its first group's cloud icon tapped. */
    private fun homesCloud(): Activity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        rowView(home, R.id.cloud_sync).performClick()
        return home
    }

    /** The details of Home's first group, its cloud icon tapped. */
    private fun detailsCloud(): Activity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        rowView(home, R.id.activitiesValueTxt).touch()
        val details = Robolectric.buildActivity(DetailsScreenActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        details.findViewById<View>(R.id.cloud_sync).performClick()
        return details
    }

    @Test
    fun googleSignInFromTheHomeListsCloudIcon() {
        saveGroup("com.example.mail")
        signInFrom(homesCloud(), email())
    }

    @Test
    fun googleSignInFromTheDetailsScreen() {
        saveGroup("com.example.mail")
        signInFrom(detailsCloud(), email())
    }

    @Test
    fun googleSignInBringsBackTheGroupsTheUserKeepsOnTheServer() {
        fun freshInstall() {
            answered() // the old install's calls end before it is gone
            context.deleteDatabase("cumulusai.db")
            prefs.edit().clear().commit()
            newProcess()
        }
        for (cloud in listOf(::homesCloud, ::detailsCloud)) {
            // A group saved from another device, then this device with a group of its own.
            freshInstall()
            val email = email()
            val verify = logIn(email)
            waitUntil { prefs.getBoolean("islogin", false) && shadowOf(verify).peekNextStartedActivity() != null }
            saveGroup("com.example.chat")
            Robolectric.buildActivity(HomeActivity::class.java).setup()
            waitUntil { serverGroups().size() == 1 }
            freshInstall()
            val db = saveGroup("com.example.mail")
            handBackSignIn(cloud(), email)
            waitUntil { db.getCumulusAiAppsDataList(context).map { it.packageNamesList }.sorted() == listOf("com.example.chat", "com.example.mail") }
        }
    }

    @Test
    fun aLoginOrTokenErrorAfterGoogleSignInClosesThePleaseWaitDialog() {
        saveGroup("com.example.mail")
        for ((call, cloud) in listOf("POST login" to ::homesCloud, "GET createJWTToken" to ::homesCloud,
                "POST login" to ::detailsCloud, "GET createJWTToken" to ::detailsCloud)) {
            server.failNext(call, 500)
            ShadowToast.reset()
            handBackSignIn(cloud(), email())
            waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong" }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertFalse(prefs.getBoolean("islogin", false))
        }
    }
}
