/*
 * Checks the email login screen as reached from the Get Started menu. A typed address is stored
 * and leads to the OTP screen, while an empty one shows an error and starts nothing. The
 * typed-address test waits on an asynchronous round trip to TestServer and then reads that
 * server's OTP back.
 */
package com.evmero.cumulusai

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evmero.cumulusai.views.EmailSetupActivity
import com.evmero.cumulusai.views.EmailVerificationActivity
import com.evmero.cumulusai.views.GetStartedScreenActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EmailSetupTest : AppTest() {
    /** The email screen as GetStarted's menu Login opens it. */
    private fun emailScreenFromLogin(): EmailSetupActivity {
        val getStarted = Robolectric.buildActivity(GetStartedScreenActivity::class.java).setup().get()
        getStarted.findViewById<View>(R.id.getstartedivmenuinflater).performClick()
        shadowOf(getStarted.application).latestPopupWindow.contentView.findViewById<View>(R.id.loginUser).performClick()
        // Builds the email screen from the intent the login item actually started, so it sees the
        // same extras it gets in the app.
        return Robolectric.buildActivity(EmailSetupActivity::class.java, shadowOf(getStarted).nextStartedActivity).setup().get()
    }

    @Test
    fun typedAddressReachesTheOtpScreenWithTheServersOtp() {
        // A fresh address on each run keeps the server's OTP for it apart from earlier runs.
        val email = "t1-${System.nanoTime()}@example.com"
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "t1-device") // every device has one
        val screen = emailScreenFromLogin()
        screen.findViewById<EditText>(R.id.editText_email).setText(email)
        screen.findViewById<View>(R.id.btn_emaildone).performClick()
        // The request completes asynchronously, so the test polls with peek, which leaves the
        // started intent in place for the next line.
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val otpScreen: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(EmailVerificationActivity::class.java.name, otpScreen.component!!.className)
        assertEquals(email, prefs.getString("adminEmail", null))
        assertTrue(TestServer.otpFor(email).matches(Regex("\\d{6}")))

        // The OTP screen is built from the very intent the email screen started.
        val verification = Robolectric.buildActivity(EmailVerificationActivity::class.java, otpScreen).setup().get()
        assertTrue(verification.findViewById<TextView>(R.id.otp_desc).text.startsWith("An OTP has been sent"))
    }

    @Test
    fun emptyAddressShowsTheError() {
        val screen = emailScreenFromLogin()
        screen.findViewById<View>(R.id.btn_emaildone).performClick()
        assertEquals(screen.getString(R.string.valid_email_error), screen.findViewById<TextInputLayout>(R.id.emailTextInputLyt).error?.toString())
        // With an empty field nothing is started and no address is stored.
        assertNull(shadowOf(screen).peekNextStartedActivity())
        assertNull(prefs.getString("adminEmail", null))
    }
}
