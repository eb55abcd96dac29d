package com.evmero.cumulusai

import android.content.ContentProvider
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.provider.Settings
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.retrofit.ApiClient
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.FirebaseApp
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.AppServer

/** The server stand-in, started once; the app's base URLs point at it before ApiClient is first used. */
object TestServer {
    val server: AppServer by lazy {
        AppServer.start(0).also {
            System.setProperty("cumulusai.apiUrl", it.otpBaseUrl())
            System.setProperty("cumulusai.aboutUsUrl", it.aboutUsBaseUrl())
            System.setProperty("cumulusai.newsUrl", it.newsBaseUrl())
        }
    }

    /** The last OTP that the stand-in's mail log shows for the address. */
    fun otpFor(email: String): String =
        server.logFile().toFile().readLines().last { it.startsWith("OTP for $email: ") }.substringAfterLast(' ')
}

/** A finger's tap at the view's centre, dispatched from its window's root as Android dispatches it. */
fun View.touch() {
    val at = IntArray(2).also { getLocationInWindow(it) }
    val x = at[0] + width / 2f
    val y = at[1] + height / 2f
    val down = SystemClock.uptimeMillis()
    rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("pref", 0)
    val server: AppServer get() = TestServer.server

    /**
     * A fresh process, as each test's fresh install has: no DatabaseHelper cached from an earlier test, and what Android
     * does when the app's process starts: it creates the manifest's content providers (Firebase's init).
     */
    @Before
    fun startApp() {
        TestServer.server
        DatabaseHelper::class.java.getDeclaredField("sInstance").run { isAccessible = true; set(null, null) }
        // Every device has an ANDROID_ID (Robolectric's is null).
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // Play services' account picker isn't here: the sign-in library's mode for a device without it, so that
        // signIn() hands out its sign-in intent as it does on a phone (the test then hands the result back).
        GoogleSignInClient::class.java.getDeclaredField("zba").run { isAccessible = true; setInt(null, 3) }
        FirebaseApp.clearInstancesForTest()
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
    }

    /** Runs the main looper until the condition holds: server answers arrive on it from OkHttp's threads. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until every call to the app's server has been answered and its answer handled. */
    fun answered() {
        val calls = (ApiClient.getotpClient().callFactory() as OkHttpClient).dispatcher
        waitUntil { calls.runningCallsCount() + calls.queuedCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
