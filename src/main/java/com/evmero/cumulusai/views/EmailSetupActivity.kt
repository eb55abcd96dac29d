/*
 * Takes an email address, checks its form and network access, stores it, and sends an OTP request
 * with the FCM token, the device's ANDROID_ID and a "false" flag. A progress dialog stays up from
 * the tap until Retrofit calls back. Status true with code 200 opens EmailVerificationActivity;
 * codes 502 or 504, or a socket timeout, show the server-down popup; any other reply shows the
 * server's message or a generic error toast.
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.evmero.cumulusai.R
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.login.LoginRequest
import com.evmero.cumulusai.retrofit.model.login.LoginResponse
import com.evmero.cumulusai.utility.Utility
import com.google.android.material.textfield.TextInputLayout

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Email login: the typed address is stored as "adminEmail", an OTP is requested for it, and
 * EmailVerificationActivity opens once the server has sent it.
 */
class EmailSetupActivity : AppCompatActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is kept for the activity's life and reused for each store.
     */
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var emailTextInputLyt: TextInputLayout
    private lateinit var editText_email: EditText
    private lateinit var btn_emaildone: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_email_new)

        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()

        emailTextInputLyt = findViewById(R.id.emailTextInputLyt)
        editText_email = findViewById(R.id.editText_email)
        btn_emaildone = findViewById(R.id.btn_emaildone)

        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        Utility.statusBarColor(this)

        btn_emaildone.setOnClickListener {
            val email = editText_email.text.toString().trim()
            // Patterns.EMAIL_ADDRESS must match the whole trimmed text; a mismatch sets the error
            // on the input layout and sends nothing.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailTextInputLyt.error = getString(R.string.valid_email_error)
            } else if (Utility.isNetworkAvailable(this)) {
                emailTextInputLyt.error = null
                editor.putString("adminEmail", email)
                // commit writes synchronously before the request goes out, and the address stays
                // stored even if the request later fails.
                editor.commit()
                Utility.showProgressDialog(this, "Please wait...")
                callLoginApi(email)
            } else {
                Toast.makeText(applicationContext, resources.getString(R.string.noNetwork), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks the server to send an OTP to the address, as EmailVerificationActivity's Resend does.
     */
    private fun callLoginApi(email: String) {
        val deviceid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // fcmToken falls back to an empty string when none has been stored.
        val fcmToken = sharedPreferences.getString("fcmToken", "")

        val requestBody = LoginRequest(email, fcmToken.toString(), deviceid, "false")
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val call: Call<LoginResponse> = apiInterface.getOtp(requestBody)
        // On Android, Retrofit runs the call off the main thread and delivers both callbacks on
        // it, so the UI work inside them is allowed.
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>, response: Response<LoginResponse>
            ) {
                try {
                    // The dialog is dismissed before the body is checked; with no body, as on a
                    // non-2xx HTTP reply, the !! throws and the catch only prints it.
                    val loginResponse = response.body()
                    Utility.dismissProgressDialog(this@EmailSetupActivity)
                    // statusCode here is the envelope's field inside the body, not the HTTP code,
                    // and both conditions must hold.
                    if (loginResponse!!.status == true && loginResponse.statusCode == 200) {
                        // This screen is not finished, so Back from verification returns to the
                        // typed address.
                        startActivity(Intent(this@EmailSetupActivity, EmailVerificationActivity::class.java))
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else if (loginResponse.statusCode == 502 || loginResponse.statusCode == 504) {
                        Utility.showServerDownPopup(this@EmailSetupActivity)
                    } else {
                        Toast.makeText(this@EmailSetupActivity, loginResponse.message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // onFailure covers network errors and replies that could not be converted; only a
            // SocketTimeoutException shows the server-down popup.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Utility.dismissProgressDialog(this@EmailSetupActivity)
                if (t is SocketTimeoutException) {
                    Utility.showServerDownPopup(this@EmailSetupActivity)
                } else {
                    Toast.makeText(
                        this@EmailSetupActivity,
                        resources.getString(R.string.somethingwentWrong),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }
}
