/*
 * Runs the screen where a user types a six-character one-time code that was mailed to the address
 * stored under "adminEmail". Verifying it sets off a chain of Retrofit calls: callOTPVerifyApi,
 * then callJWTTokenAPI, which stores the token and user id. Next comes one save call per locally
 * stored standard or custom group. When the shared listSize counter reaches zero,
 * callActivitiesbyUserIdApi rebuilds the local tables from the server and opens either
 * HomeActivity or GetStartedScreenActivity. The later calls read "jwToken" and "userid" back from
 * preferences, so they must run after callJWTTokenAPI has stored them. Separately, the six boxes
 * move focus forward as characters arrive and back on delete, and a 30-second countdown gates the
 * resend link, which calls callLoginApi.
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponse
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponseData
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponseData
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponseList
import com.evmero.cumulusai.retrofit.model.getusercustomactivities.UserCustomActivitiesResponseList
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.retrofit.model.login.LoginRequest
import com.evmero.cumulusai.retrofit.model.login.LoginResponse
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActvitiesResponse
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActvitiesResponse
import com.evmero.cumulusai.retrofit.model.verifyotp.OTPVerifyRequest
import com.evmero.cumulusai.retrofit.model.verifyotp.OTPVerifyResponse
import com.evmero.cumulusai.service.MonitorService
import com.evmero.cumulusai.utility.Utility
import com.evmero.cumulusai.views.SelectActivitiesScreen.SaveUserActivityAppsListModel
import com.evmero.cumulusai.views.SelectActivitiesScreen.SaveUserActivitysListModel

import java.net.SocketTimeoutException
import java.text.DecimalFormat
import java.text.NumberFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every network callback below works on this one instance: it reads and writes the same
 * preferences editor, database helper, six code boxes and listSize counter, and it navigates away
 * with finishAffinity once the flow ends.
 */
class EmailVerificationActivity : AppCompatActivity() {
    /**
     * Opened once in onCreate on the private "pref" file. Every method reads "adminEmail",
     * "userid", "jwToken" and "appTimeLimitId" from it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shared by all methods, so values put by one callback stay pending until some later commit or
     * apply flushes them, possibly in another method.
     */
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Gives access to the stored standard and custom groups, the activity catalogue, and the row
     * lookups that the save calls use to fill their requests.
     */
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * The code is always read by joining otp0 through otp5 in this order, both in the verify click
     * and in callOTPVerifyApi.
     */
    private lateinit var otp0: EditText
    private lateinit var otp1: EditText
    private lateinit var otp2: EditText
    private lateinit var otp3: EditText
    private lateinit var otp4: EditText
    private lateinit var otp5: EditText
    /**
     * resend and resendTimer are kept in opposite visibility: the link shows only after the
     * countdown finishes, and the timer text shows only while it runs.
     */
    private lateinit var resend: TextView
    private lateinit var resendTimer: TextView
    /**
     * Filled in onCreate with a sentence that wraps the stored email as returned by
     * Utility.hintRegisteredMailId.
     */
    private lateinit var otp_desc: TextView
    private lateinit var verify_btn: Button
    private lateinit var btn_skip: Button
    /**
     * Counts save calls still outstanding. callJWTTokenAPI sets it to the number of stored
     * standard plus custom groups, and callActivitiesbyUserIdApi resets it to the same total. Each
     * save response decrements it, and the server reload starts when it reaches zero.
     */
    var listSize: Int = 0
    /**
     * Holds only the most recently started countdown so that onDestroy can cancel it. Null until
     * onCreate calls starttimerCode.
     */
    private var resendCountDown: CountDownTimer? = null


    /**
     * Binds the views, builds the description text, and attaches the click, text, key and touch
     * listeners. It ends by starting the resend countdown, so the resend link is hidden for the
     * first 30 seconds on this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verification_new)

        // Created before any listener is attached, because the skip and verify clicks query it
        // straight away.
        databaseHelper = DatabaseHelper(this)
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()

        otp0 = findViewById(R.id.otp0)
        otp1 = findViewById(R.id.otp1)
        otp2 = findViewById(R.id.otp2)
        otp3 = findViewById(R.id.otp3)
        otp4 = findViewById(R.id.otp4)
        otp5 = findViewById(R.id.otp5)
        resend = findViewById(R.id.resend)
        resendTimer = findViewById(R.id.resendTimer)
        otp_desc = findViewById(R.id.otp_desc)
        verify_btn = findViewById(R.id.verify_btn)
        btn_skip = findViewById(R.id.btn_skip)

        // May be null when nothing was stored. It is only passed to Utility.hintRegisteredMailId
        // for display here.
        val adminEmail: String? = sharedPreferences.getString("adminEmail", null)

        val window = window
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect. Light
        // status bars make the system icons dark.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        Utility.statusBarColor(this)
        Utility.statusBarColor(this)
        otp_desc.text =
            "An OTP has been sent to your email ID " + Utility.hintRegisteredMailId(
                adminEmail
            ) + " for verification. Please check and enter OTP to verify your account"
        // The choice looks only at stored standard groups. With at least one it opens HomeActivity
        // and finishes just this screen. With none it opens GetStartedScreenActivity and clears
        // the task with finishAffinity. finish() then runs in both cases.
        btn_skip.setOnClickListener {
            if (databaseHelper.getCumulusAiAppsDataList(this).size > 0) {
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, GetStartedScreenActivity::class.java)
                startActivity(intent)
                finishAffinity()
            }
            finish()
        }

        // The length check counts characters across all six boxes. For example, boxes
        // "4","","7","1","9","2" join to "4719 2"-less text of length 5, so every box is cleared
        // and focus returns to otp0 instead of calling the server.
        verify_btn.setOnClickListener {
            val otp =
                otp0.text.toString() + otp1.text.toString() + otp2.text.toString() + otp3.text.toString() + otp4.text.toString() + otp5.text.toString()
            if (otp.length == 6) {
                // Without a network the code is kept in the boxes and only a toast is shown, so
                // the user can retry.
                if (Utility.isNetworkAvailable(this)) {
                    Utility.showProgressDialog(this,"Please wait...")

                    // When the local activity catalogue is empty, callActivitiesApi is enqueued
                    // alongside the verification and not awaited. It sends whatever "jwToken" is
                    // stored at this moment, before callJWTTokenAPI writes a new one.
                    val userActivitiesSize: Int = databaseHelper.getUserActivitiesDataList().size
                    if (userActivitiesSize == 0) {
                        callActivitiesApi()
                    }

                    // The progress dialog opened above stays up through this call. It is dismissed
                    // by callOTPVerifyApi on error or failure, or by callJWTTokenAPI after the
                    // token answer.
                    callOTPVerifyApi()

                } else {
                    Toast.makeText(applicationContext, resources.getString(R.string.noNetwork), Toast.LENGTH_SHORT).show()
                }
            } else {
                otp0.setText("")
                otp1.setText("")
                otp2.setText("")
                otp3.setText("")
                otp4.setText("")
                otp5.setText("")
                otp0.requestFocus()
                Toast.makeText(applicationContext, "Please enter an OTP.", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // Clears the boxes, swaps the link for the timer text and starts a fresh countdown before
        // the login answer arrives. The dialog shown here is dismissed in both callbacks of
        // callLoginApi.
        resend.setOnClickListener(View.OnClickListener {
            if (Utility.isNetworkAvailable(this)) {
                resendTimer.visibility = View.VISIBLE
                resend.visibility = View.GONE
                otp0.setText("")
                otp1.setText("")
                otp2.setText("")
                otp3.setText("")
                otp4.setText("")
                otp5.setText("")
                otp0.requestFocus()
                Utility.showProgressDialog(this, "Your OTP is being sent again, just a moment…")
                callLoginApi()
                startTimerForResend()
            } else {
                Toast.makeText(applicationContext, resources.getString(R.string.noNetwork), Toast.LENGTH_SHORT).show()
            }
        })

        // Handle OTP input
        otp1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // With one character in the box, focus moves to otp2 after 100 ms. With two or more,
            // for example "4" followed by a typed "7" giving "47", only the last character "7" is
            // kept. That setText runs this watcher again with one character, which posts a second
            // focus request to the same next box. Whitespace alone does not advance focus because
            // of the trim.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length < 2) {
                    if (otp1.text.toString().trim { it <= ' ' }.length > 0) {
                        Handler().postDelayed({ otp2.requestFocus() }, 100)
                    }
                } else {
                    Handler().postDelayed({
                        otp1.setText(s.toString().substring(s.length - 1, s.length))
                        otp2.requestFocus()
                    }, 100)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        otp2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Same rule as the otp1 watcher: one character advances to otp3, and longer text is
            // cut to its last character before moving on.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length < 2) {
                    if (otp2.text.toString().trim { it <= ' ' }.length > 0) {
                        Handler().postDelayed({ otp3.requestFocus() }, 100)
                    }
                } else {
                    Handler().postDelayed({
                        otp2.setText(s.toString().substring(s.length - 1, s.length))
                        otp3.requestFocus()
                    }, 100)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        otp0.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Same rule for the first box: a single character moves focus to otp1, and longer text
            // keeps only its last character.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length < 2) {
                    if (otp0.text.toString().trim { it <= ' ' }.length > 0) {
                        Handler().postDelayed({ otp1.requestFocus() }, 100)
                    }
                } else {
                    Handler().postDelayed({
                        otp0.setText(s.toString().substring(s.length - 1, s.length))
                        otp1.requestFocus()
                    }, 100)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        otp3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Same rule for otp3, advancing to otp4.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length < 2) {
                    if (otp3.text.toString().trim { it <= ' ' }.length > 0) {
                        Handler().postDelayed({ otp4.requestFocus() }, 100)
                    }
                } else {
                    Handler().postDelayed({
                        otp3.setText(s.toString().substring(s.length - 1, s.length))
                        otp4.requestFocus()
                    }, 100)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        otp4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Same rule for otp4, advancing to otp5.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length < 2) {
                    if (otp4.text.toString().trim { it <= ' ' }.length > 0) {
                        Handler().postDelayed({ otp5.requestFocus() }, 100)
                    }
                } else {
                    Handler().postDelayed({
                        otp4.setText(s.toString().substring(s.length - 1, s.length))
                        otp5.requestFocus()
                    }, 100)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        otp5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The last box has no box after it, so it only cuts text of two or more characters
            // down to its last one and never moves focus.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length >= 2) {
                    Handler().postDelayed({
                        otp5.setText(s.toString().substring(s.length - 1, s.length))
                    }, 100)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // When delete is pressed in an empty box, focus moves to the previous box with the cursor
        // at its end. The listener does not check the key action, so both the press and the
        // release reach this check. Returning false leaves the key to the EditText's own handling.
        // otp0 has no such listener because no box comes before it.
        otp3.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (otp3.text.toString().trim { it <= ' ' }.length == 0) {
                    otp2.requestFocus()
                    otp2.setSelection(otp2.text.length)
                }
            }
            false
        }

        // Same back-step rule: an empty otp2 hands focus to otp1.
        otp2.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (otp2.text.toString().trim { it <= ' ' }.length == 0) {
                    otp1.requestFocus()
                    otp1.setSelection(otp1.text.length)
                }
            }
            false
        }

        // Same back-step rule: an empty otp1 hands focus to otp0.
        otp1.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (otp1.text.toString().trim { it <= ' ' }.length == 0) {
                    otp0.requestFocus()
                    otp0.setSelection(otp0.text.length)
                }
            }
            false
        }

        // Same back-step rule: an empty otp4 hands focus to otp3.
        otp4.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (otp4.text.toString().trim { it <= ' ' }.length == 0) {
                    otp3.requestFocus()
                    otp3.setSelection(otp3.text.length)
                }
            }
            false
        }

        // Same back-step rule: an empty otp5 hands focus to otp4.
        otp5.setOnKeyListener { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (otp5.text.toString().trim { it <= ' ' }.length == 0) {
                    otp4.requestFocus()
                    otp4.setSelection(otp4.text.length)
                }
            }
            false
        }

        // Set onTouchListener for each EditText
        otp0.setOnTouchListener(object : View.OnTouchListener {
            // The selection change is posted rather than applied at once. Because the listener
            // returns false, the EditText then handles the touch itself and places the cursor
            // where the finger landed. The posted call runs after that and moves the cursor to the
            // end. The same holds for all six boxes.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Set cursor at the end of text when touched
                otp0.post { otp0.setSelection(otp0.text.length) }
                return false // Return false to allow further event handling
            }
        })

        otp1.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Set cursor at the end of text when touched
                otp1.post { otp1.setSelection(otp1.text.length) }
                return false // Return false to allow further event handling
            }
        })

        otp2.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Set cursor at the end of text when touched
                otp2.post { otp2.setSelection(otp2.text.length) }
                return false // Return false to allow further event handling
            }
        })

        otp3.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Set cursor at the end of text when touched
                otp3.post { otp3.setSelection(otp3.text.length) }
                return false // Return false to allow further event handling
            }
        })

        otp4.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Set cursor at the end of text when touched
                otp4.post { otp4.setSelection(otp4.text.length) }
                return false // Return false to allow further event handling
            }
        })

        otp5.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Set cursor at the end of text when touched
                otp5.post { otp5.setSelection(otp5.text.length) }
                return false // Return false to allow further event handling
            }
        })


        // The countdown starts on every onCreate, so recreating the screen, for example on
        // rotation, starts a new 30-second wait.
        starttimerCode()
    }

    /**
     * Starts MonitorService when at least one standard or custom group is stored and
     * Utility.isServiceRunning reports it stopped. From Android O onward a background start must
     * use startForegroundService, after which the service has to call startForeground promptly.
     * Any exception, for example a refused start, is printed and swallowed so the screen still
     * resumes.
     */
    override fun onResume() {
        super.onResume()
        try {
            val cumulusAiAppsDataList = databaseHelper.getCumulusAiAppsDataList(this)
            if (cumulusAiAppsDataList.size > 0 || databaseHelper.getCumulusAiCustomAppsDataList(this).size > 0) {
                if (!Utility.isServiceRunning(this)) {
                    val serviceIntent = Intent(this, MonitorService::class.java)

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so that onTick and onFinish cannot touch the views of a
        // destroyed screen.
        resendCountDown?.cancel()
        super.onDestroy()
    }

    /**
     * Sends the stored email with the six box values as read at call time. Only a non-null body
     * continues to the token request; a null body (an error status) ends the wait with a message.
     */
    private fun callOTPVerifyApi() {
        val adminEmail: String? = sharedPreferences.getString("adminEmail", null)
        val requestBody = OTPVerifyRequest(
            adminEmail.toString(),
            otp0.text.toString() + otp1.text.toString() + otp2.text.toString() + otp3.text.toString() + otp4.text.toString() + otp5.text.toString()
        )
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val verifyOtpCall: Call<OTPVerifyResponse?>? = apiInterface.verifyOtp(requestBody) as Call<OTPVerifyResponse?>?
        verifyOtpCall!!.enqueue(object : Callback<OTPVerifyResponse?> {
            override fun onResponse(
                call: Call<OTPVerifyResponse?>,
                response: Response<OTPVerifyResponse?>
            ) {
                try {
                    val verifyResponse = response.body()
                    if (verifyResponse != null) {
                        // The progress dialog is deliberately left open here; callJWTTokenAPI
                        // closes it once the token answer arrives.
                        callJWTTokenAPI(verifyResponse)
                    } else {
                        Utility.dismissProgressDialog(this@EmailVerificationActivity)
                        Utility.showToast(this@EmailVerificationActivity, resources.getString(R.string.somethingwentWrong))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<OTPVerifyResponse?>, t: Throwable) {
                // A timeout runs both the server-down popup block and the timeout-toast block
                // below. Every other failure is reported as something gone wrong.
                val isSocketTimeOut = t is SocketTimeoutException
                if (isSocketTimeOut) {
                    runOnUiThread(Runnable {
                        otp0.setText("")
                        otp1.setText("")
                        otp2.setText("")
                        otp3.setText("")
                        otp4.setText("")
                        otp5.setText("")
                        otp0.requestFocus()
                        Utility.dismissProgressDialog(this@EmailVerificationActivity)
                        Utility.showServerDownPopup(this@EmailVerificationActivity)

                    })
                } else {
                    // This branch runs directly in the callback without runOnUiThread, and it
                    // shows the generic error toast after clearing the boxes and dismissing the
                    // dialog.
                    otp0.setText("")
                    otp1.setText("")
                    otp2.setText("")
                    otp3.setText("")
                    otp4.setText("")
                    otp5.setText("")
                    otp0.requestFocus()
                    Utility.dismissProgressDialog(this@EmailVerificationActivity)
                    Toast.makeText(
                        this@EmailVerificationActivity,
                        resources.getString(R.string.somethingwentWrong),
                        Toast.LENGTH_LONG
                    ).show()
                }

                if (isSocketTimeOut) {
                    runOnUiThread(Runnable {
                        Toast.makeText(
                            applicationContext,
                            "Request timed out. Please try again later...",
                            Toast.LENGTH_LONG
                        ).show()
                        otp0.setText("")
                        otp1.setText("")
                        otp2.setText("")
                        otp3.setText("")
                        otp4.setText("")
                        otp5.setText("")
                        otp0.requestFocus()
                        Utility.dismissProgressDialog(this@EmailVerificationActivity)
                    })
                }
            }
        })
    }

    /**
     * Splits on commas, trims each part and drops duplicates, keeping first-seen order because
     * toSet returns a LinkedHashSet. For example, "a, b,a" gives {"a","b"}. An empty input gives a
     * set holding one empty string, since split returns one empty part.
     */
    fun convertCommaSeparatedStringToSet(input: String): Set<String> {
        // Split the input string by commas and trim spaces
        return input.split(",")
            .map { it.trim() }
            .toSet()
    }

    /**
     * The catalogue and user-group reload runs once, from whichever save response brings the
     * counter to zero.
     */
    private fun reloadOnceSavesAreDone() {
        // Decrement-and-check happens on the main thread in each save callback, so only the
        // response that sees the counter at exactly zero starts the reload.
        if (listSize == 0) {
            val userActivitiesSize: Int =
                databaseHelper.getUserActivitiesDataList().size
            // The catalogue is fetched again only if the local activity table is still empty, for
            // example when the fetch started from the verify click failed.
            if (userActivitiesSize == 0) {
                callActivitiesApi()
            }
            callActivitiesbyUserIdApi("1")
        }
    }

    /**
     * Uploads one stored custom group. Each id in the group's comma-separated activityId becomes
     * one activity entry, and every entry carries the whole group's name and description text with
     * brackets stripped. For example, activityId "[5, 7]" gives the ids "5" and "7", both paired
     * with the same name text. The app list comes from packageNamesList in the same way.
     */
    private fun callSaveUserCustomActivitiesApi(appInfoCustomData: AppsModel) {
        // Falls back to an empty user id when none is stored. callJWTTokenAPI writes "userid"
        // before it calls this method.
        val userId = sharedPreferences.getString("userid", "")

        val appTimer = appInfoCustomData.activityTime
        val activitiesIDsSet = convertCommaSeparatedStringToSet(appInfoCustomData.activityId)
        var activitiesList = mutableListOf<SaveUserActivitysListModel>()

        // Using forEach to iterate over the set and add elements to the list
        activitiesIDsSet.forEach { element ->
            val activityname = appInfoCustomData.activityNames.replace("[", "").replace("]", "")
            val activityDescription =
                appInfoCustomData.activityDesc.replace("[", "").replace("]", "")
            // The set parts can keep a bracket from the stored list text, for example "[5", so
            // brackets are removed from each id again here.
            val activityId = element.replace("[", "").replace("]", "")

            // The created date is read from the local custom row for this group. If no date is
            // found, the !! throws and the exception propagates to the caller.
            val createdDate = databaseHelper.getTimeStampCustomActivityRow(
                appInfoCustomData.userActivityIds
            )!!
            // Custom groups are always sent with a system preference of "false", unlike standard
            // groups, which read theirs from the row.
            val systemPref = "false"
            val model = SaveUserActivitysListModel(
                activityname,
                activityDescription,
                activityId,
                createdDate,
                systemPref
            )

            activitiesList.add(model) // Add each element to the list
        }

        val selectedAppsList = convertCommaSeparatedStringToSet(appInfoCustomData.packageNamesList)
        var appsList = mutableListOf<SaveUserActivityAppsListModel>()
        // Using forEach to iterate over the set and add elements to the list
        selectedAppsList.forEach { element ->
            val appId = element.replace("[", "").replace("]", "")
            // MonitorService.getApplicationName supplies the display name sent beside each package
            // name.
            val appName = MonitorService.getApplicationName(
                this,
                element.replace("[", "").replace("]", "")
            )
            val model = SaveUserActivityAppsListModel(appId, appName)
            appsList.add(model) // Add each element to the list
        }

        // A stored switch value of 1 is sent as "true". Any other value is sent as "false".
        var switchStatus = databaseHelper.getSwitchStatusCustomTableRow(
            appInfoCustomData.userActivityIds
        )!!
        var switch_status = "false"
        if (switchStatus == 1) {
            switch_status = "true"
        }

        val requestBody = SaveUserCustomActivitiesRequest(
            userId.toString(),
            switch_status,
            appTimer,
            appsList,
            activitiesList
        )
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        // The token read here is the "Bearer …" value that callJWTTokenAPI stored before it
        // enqueued this call.
        val saveCall: Call<SaveUserCustomActvitiesResponse?>? =
            apiInterface.saveUserCustomActivities(
                sharedPreferences.getString("jwToken", ""),
                requestBody
            ) as Call<SaveUserCustomActvitiesResponse?>?
        saveCall!!.enqueue(object : Callback<SaveUserCustomActvitiesResponse?> {
            override fun onResponse(
                call: Call<SaveUserCustomActvitiesResponse?>,
                response: Response<SaveUserCustomActvitiesResponse?>
            ) {
                try {
                    val saveResponse = response.body()
                    // The counter drops for every response, even one with an error status, but the
                    // reload check runs only for a non-null body.
                    listSize = listSize.minus(1)

                    if (saveResponse != null) {
                        reloadOnceSavesAreDone()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<SaveUserCustomActvitiesResponse?>, t: Throwable) {
                // A failed save does not decrement listSize. Unless another path resets it, the
                // counter stays above zero and no save response starts the reload; only the dialog
                // is dismissed.
                Utility.dismissProgressDialog(this@EmailVerificationActivity)
            }
        })
    }

    /**
     * Uploads one stored standard group. Each non-empty activity name becomes one entry. A name
     * already in the local activity table is sent with that table's id, name and description. Any
     * other name is sent as typed, with the first non-blank description of the group and a fixed
     * id. Dates, switch state and system preference come from the group's own row.
     */
    private fun callSaveUserActivitiesApi(appInfoData: AppsModel) {
        val userId = sharedPreferences.getString("userid", "")

        val appTimer = appInfoData.activityTime
        val activitiesIDsSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityId)
        val activitesNamesSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityNames)
        val activitesDescSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityDesc)
        val activitesDescription = activitesDescSet.map { if (it.isNotEmpty()) it else "" }

        Log.e("callSaveUserActivitiesApi", "activitiesIDsSet: " + activitesDescription)
        var activitiesList = mutableListOf<SaveUserActivitysListModel>()

        // The loop follows the order of the name set, so entries are sent in the order the names
        // appear in the stored text.
        for (activitesName in activitesNamesSet) {
            if (activitesName.isNotEmpty()) {

                val isActivityName =
                    databaseHelper.isRecordExistsUserActivityList(
                        activitesName
                    )

                if (!isActivityName) {

                    val activityname =
                        activitesName
                    // First non-blank description, or an empty text when there is none
                    val activityDescription =
                        activitesDescSet.map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
                    val activityId = "12"

                    val createdDate =
                        databaseHelper.getTimeStampUserActivityRow(
                            appInfoData.userActivityIds
                        )!!
                    var systemPref =
                        databaseHelper.getsystemPrefStatusRow(
                            appInfoData.userActivityIds
                        )!!

                    val model = SaveUserActivitysListModel(
                        activityname,
                        activityDescription,
                        activityId,
                        createdDate,
                        systemPref
                    )
                    activitiesList.add(model) // Add each element to the list

                } else {
                    // The trimmed name is looked up to get its catalogue id, which is then used to
                    // fetch the stored name and description.
                    val idByActivityName = databaseHelper.getIdByActivityName(activitesName.trim())

                    // If the lookup returns null, the chained ?. yields null and toString turns it
                    // into the text "null", which is then sent as the name. The description below
                    // works the same way.
                    var activityname = databaseHelper.getActivityNameById(idByActivityName.toString())
                        ?.replace("[", "")
                        ?.replace("]", "").toString().toString()
                    val activityDescription =
                        databaseHelper.getActivityDescById(idByActivityName.toString())
                            ?.replace("[", "")
                            ?.replace("]", "").toString().toString()
                    // A missing id throws at the !!, and the whole save call is never enqueued.
                    val activityId = idByActivityName?.replace("[", "")!!.replace("]", "")

                    val createdDate = databaseHelper.getTimeStampUserActivityRow(
                        appInfoData.userActivityIds
                    )!!
                    var systemPref = databaseHelper.getsystemPrefStatusRow(
                        appInfoData.userActivityIds
                    )!!

                    val model = SaveUserActivitysListModel(
                        activityname,
                        activityDescription,
                        activityId,
                        createdDate,
                        systemPref
                    )
                    activitiesList.add(model) // Add each element to the list
                }
            }
        }

        var selectedAppsList =
            Utility.convertCommaSeparatedStringToSet(appInfoData.packageNamesList)
        var appsList = mutableListOf<SaveUserActivityAppsListModel>()
        // Using forEach to iterate over the set and add elements to the list
        selectedAppsList.forEach { element ->
            val appId = element.replace("[", "").replace("]", "")
            val appName = MonitorService.getApplicationName(
                this,
                element.replace("[", "").replace("]", "")
            )
            val model = SaveUserActivityAppsListModel(appId, appName)
            appsList.add(model) // Add each element to the list
        }

        // Converted below to "true" for 1 and "false" for anything else. systemPref is read again
        // to go in the request body.
        var switchStatus = databaseHelper.getSwitchStatusRow(
            appInfoData.userActivityIds
        )!!

        var systemPref = databaseHelper.getsystemPrefStatusRow(
            appInfoData.userActivityIds
        )!!

        var switch_status = "false"
        if (switchStatus == 1) {
            switch_status = "true"
        }

        val requestBody = SaveUserActivitiesRequest(
            userId.toString(),
            switch_status,
            appTimer.toString(),
            appsList,
            activitiesList,
            systemPref
        )
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val token: String = sharedPreferences.getString("jwToken", "").toString()
        val saveCall: Call<SaveUserActvitiesResponse?>? =
            apiInterface.saveUserActivities(token, requestBody) as Call<SaveUserActvitiesResponse?>?
        Log.e("requestBody", "::${requestBody}")
        saveCall!!.enqueue(object : Callback<SaveUserActvitiesResponse?> {
            override fun onResponse(
                call: Call<SaveUserActvitiesResponse?>, response: Response<SaveUserActvitiesResponse?>
            ) {
                try {
                    val saveResponse = response.body()
                    listSize = listSize.minus(1)
                    // Runs only if the local row still exists. It rewrites the row with the
                    // server-assigned userActivitiesId, then starts the reload once listSize
                    // reaches zero. A null body or null id throws at the !!, the catch swallows
                    // it, and no reload happens.
                    var isData =
                        databaseHelper.isRecordExistscumulusAIAppsList(appInfoData.userActivityIds)
                    if (isData) {
                        // The Set's toString gives text such as "[a, b]". Removing the brackets
                        // stores "a, b", matching the comma-separated form that the parsers above
                        // read.
                        val selectedAppsList =
                            selectedAppsList.toString().replace("[", "").replace("]", "")
                        val activitiesNamesList =
                            activitesNamesSet.toString().replace("[", "").replace("]", "")
                        val activitiesIDsList =
                            activitiesIDsSet.toString().replace("[", "").replace("]", "")
                        val appTimeTotal = appTimer.toString()
                        val userActivitiesIds = appInfoData.userActivityIds
                        // The local row is rewritten with the same apps, names, ids and time, plus
                        // the id the server assigned to this group.
                        databaseHelper.cumulusAIAppsListRowUpdateUserActivityIDData(
                            selectedAppsList,
                            activitiesNamesList,
                            activitiesIDsList,
                            appTimeTotal,
                            userActivitiesIds,
                            0,
                            1,
                            1,
                            1,
                            saveResponse!!.data!!.userActivitiesId!!,
                            systemPref
                        )

                        reloadOnceSavesAreDone()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<SaveUserActvitiesResponse?>, t: Throwable) {
                // No decrement happens here, so this failure alone keeps the reload from starting.
                Utility.dismissProgressDialog(this@EmailVerificationActivity)
            }
        })
    }

    /**
     * Downloads the user's standard and custom groups and ends the verification flow in one of
     * three ways. With no data, preferences are reset and GetStartedScreenActivity opens. With
     * both lists null, local tables and preferences are cleared and the same screen opens.
     * Otherwise server groups are stored and HomeActivity or GetStartedScreenActivity opens,
     * depending on whether any group is now stored.
     */
    private fun callActivitiesbyUserIdApi(source: String) {
        val userId = sharedPreferences.getString("userid", "")
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val token: String = sharedPreferences.getString("jwToken", "").toString()
        val userActivitiesCall: Call<UserActivitiesResponse?>? =
            apiInterface.getActivitisByUserID(token, "getUserActivities?userId=" + userId) as Call<UserActivitiesResponse?>?
        userActivitiesCall!!.enqueue(object : Callback<UserActivitiesResponse?> {
            override fun onResponse(
                call: Call<UserActivitiesResponse?>, response: Response<UserActivitiesResponse?>
            ) {
                try {
                    val getActivitisResponse = response.body()
                    // A null body (an error status) and a body without data both lead to the final
                    // else branch.
                    val dataDetails: UserActivitiesResponseData? = getActivitisResponse?.data

                    if (dataDetails != null) {
                        val activityData: List<UserActivitiesResponseList>? =
                            dataDetails.userActivitiesList
                        val userCustomActivitiesList: List<UserCustomActivitiesResponseList>? =
                            dataDetails.customActivities

                        if (activityData == null && userCustomActivitiesList == null) {
                            // No activities on the server: clear the local tables and stored selections
                            databaseHelper.clearCumulusAIAppsListTable()
                            databaseHelper.clearCumulusAICustomAppsListTable()
                            editor?.putStringSet(
                                "selectedApps",
                                HashSet<String>()
                            )
                            editor?.putStringSet(
                                "recentlyOpenApps",
                                HashSet<String>()
                            )
                            editor?.putStringSet(
                                "selectedActivitiesNAMES",
                                HashSet()
                            )
                            editor?.putStringSet(
                                "selectedActivitiesIDs",
                                HashSet()
                            )
                            editor?.putInt("appTimeLimitId", 0)
                            editor?.putInt("userActivitiesIds", 0)
                            editor?.putInt(
                                "appTimeLimitValue", 0
                            )
                            // commit writes synchronously, so the cleared selections are saved
                            // before the next screen starts.
                            editor?.commit()

                            // This assigns the Activity's own intent property, then launches it.
                            // finishAffinity then removes this screen and the ones below it from
                            // the task.
                            intent =
                                Intent(
                                    this@EmailVerificationActivity,
                                    GetStartedScreenActivity::class.java
                                )
                            startActivity(intent)
                            finishAffinity()

                            // Display a success message using Toast
                            val message =
                                "Your OTP has been successfully verified. Welcome back!"
                            Toast.makeText(
                                this@EmailVerificationActivity, message, Toast.LENGTH_LONG
                            ).show()
                        } else {

                            // Reached when at least one list is non-null. A missing list counts as
                            // empty. Local tables are cleared only when the server list is
                            // non-empty.
                            if (activityData.orEmpty().size > 0) {
                                databaseHelper.clearCumulusAIAppsListTable()
                            }
                            if (userCustomActivitiesList.orEmpty().size > 0) {
                                databaseHelper.clearCumulusAICustomAppsListTable()
                            }

                            val cumulusAiAppsDataList: List<AppsModel> =
                                databaseHelper.getCumulusAiAppsDataList(this@EmailVerificationActivity)
                            val cumulusAiCustomAppsDataList: List<AppsModel> =
                                databaseHelper.getCumulusAiCustomAppsDataList(this@EmailVerificationActivity)

                            // Store the server's custom activity groups locally
                            if (userCustomActivitiesList.orEmpty().size != cumulusAiCustomAppsDataList.size) {
                                for (userCustomActivitiesData: UserCustomActivitiesResponseList in userCustomActivitiesList.orEmpty()) {
                                    val appIds: MutableSet<String?> = LinkedHashSet<String?>()

                                    // A group without an app list or activity list throws at the
                                    // !!. The outer catch prints it and no navigation happens.
                                    val appList = userCustomActivitiesData.applist!!
                                    appList.forEach {
                                        appIds.add(it.packageName)
                                    }

                                    val activitiesIDsSet: MutableSet<String?> =
                                        LinkedHashSet<String?>()
                                    val activitiesNamesSet: MutableSet<String?> =
                                        LinkedHashSet<String?>()
                                    val activitiesDescSet: MutableSet<String?> =
                                        LinkedHashSet<String?>()

                                    var created_date: String? = ""
                                    var systemPref: String? = ""

                                    val activitiesList = userCustomActivitiesData.activitiesList!!
                                    // Ids, names and descriptions go into insertion-ordered sets,
                                    // so duplicates collapse. created_date keeps the value from
                                    // the last activity in the group.
                                    activitiesList.forEach {
                                        activitiesIDsSet.add(it.activityId)
                                        activitiesNamesSet.add(it.activityName)
                                        activitiesDescSet.add(it.activityDescription)
                                        created_date = it.activityCreatedDate
                                        systemPref = it.activitySystemPref
                                    }

                                    val groupSwitchStatus: String =
                                        userCustomActivitiesData.groupSwitchStatus.toString()

                                    // Any status text other than exactly "false" gives 1. A null
                                    // status becomes the text "null" through toString, so it also
                                    // gives 1.
                                    var switch_status: Int = 0
                                    if (groupSwitchStatus.toString() != "false") {
                                        switch_status = 1
                                    }

                                    val appList_: String =
                                        appIds.toString().replace("[", "").replace("]", "")
                                    val activitiesNamesList: String =
                                        activitiesNamesSet.toString().replace("[", "")
                                            .replace("]", "")
                                    val activitiesDescList: String =
                                        activitiesDescSet.toString().replace("[", "")
                                            .replace("]", "")
                                    val activitiesIDsList: String =
                                        activitiesIDsSet.toString().replace("[", "")
                                            .replace("]", "")
                                    // A missing time limit or group id throws at the !!, which
                                    // stops the loop and skips navigation.
                                    val appTimeTotal: String = userCustomActivitiesData.timeLimit!!
                                    val userCustomActivitiesId: Int =
                                        userCustomActivitiesData.userCustomActivitiesId!!
                                    val customName: Int = userCustomActivitiesId

                                    // The stored appTimeLimitId, or 0 when none is stored, is
                                    // written into every inserted custom row.
                                    val appTimeLimitId: Int? = sharedPreferences?.getInt(
                                        "appTimeLimitId", 0
                                    )
                                    var created_date_: String? = created_date
                                    // A null date from the last activity is replaced by
                                    // Utility.getDateTime(). A group with no activities keeps the
                                    // initial empty text.
                                    if (created_date_ == null) {
                                        created_date_ = Utility.getDateTime()
                                    }

                                    databaseHelper.insertCumulusAiCustomAppsData(
                                        appList_,
                                        activitiesNamesList,
                                        activitiesDescList,
                                        activitiesIDsList,
                                        appTimeTotal,
                                        customName,
                                        appTimeLimitId!!,
                                        switch_status,
                                        1,
                                        1,
                                        created_date_,
                                        "false"
                                    )
                                }
                            }

                            // Standard groups follow the same count rule as custom groups above.
                            // They are stored with an empty description, and a null systemPref is
                            // stored as "false".
                            if (activityData.orEmpty().size != cumulusAiAppsDataList.size) {
                                for (userActivitiesData: UserActivitiesResponseList in activityData.orEmpty()) {
                                    val systemPref = userActivitiesData.systemPref ?: "false"
                                    // Store the server's activity groups locally
                                    val appIds: MutableSet<String?> = LinkedHashSet<String?>()

                                    val appList = userActivitiesData.applist!!
                                    appList.forEach {
                                        appIds.add(it.packageName)
                                    }

                                    val activitiesIDsSet: MutableSet<String?> =
                                        LinkedHashSet<String?>()
                                    val activitiesNamesSet: MutableSet<String?> =
                                        LinkedHashSet<String?>()

                                    var created_date: String? = ""

                                    val activitiesList = userActivitiesData.activitiesList!!
                                    activitiesList.forEach {
                                        activitiesIDsSet.add(it.activityId)
                                        activitiesNamesSet.add(it.activityName)
                                        // Only the last activity's date is kept, and a null there
                                        // throws at created_date!! in the insert below.
                                        created_date = it.activityCreatedDate
                                    }

                                    val groupSwitchStatus: String =
                                        userActivitiesData.groupSwitchStatus.toString()

                                    var switch_status: Int = 0
                                    if (groupSwitchStatus.toString() != "false") {
                                        switch_status = 1
                                    }

                                    val appList_: String =
                                        appIds.toString().replace("[", "").replace("]", "")
                                    val activitiesNamesList: String =
                                        activitiesNamesSet.toString().replace("[", "")
                                            .replace("]", "")
                                    val activitiesIDsList: String =
                                        activitiesIDsSet.toString().replace("[", "")
                                            .replace("]", "")
                                    val appTimeTotal: String = userActivitiesData.timeLimit!!
                                    val usersActivitiesId: Int = userActivitiesData.userActivitiesId!!

                                    val customName: Int = usersActivitiesId
                                    val appTimeLimitId: Int? = sharedPreferences?.getInt(
                                        "appTimeLimitId", 0
                                    )
                                    databaseHelper.insertCumulusAiAppsData(
                                        appList_,
                                        activitiesNamesList,
                                        "",
                                        activitiesIDsList,
                                        appTimeTotal,
                                        customName,
                                        appTimeLimitId!!,
                                        switch_status,
                                        1,
                                        1,
                                        created_date!!,
                                        systemPref
                                    )
                                }
                            }

                            val cumulusAiAppsDataList_ =
                                databaseHelper.getCumulusAiAppsDataList(this@EmailVerificationActivity)
                            val cumulusAiCustomAppsDataList_ =
                                databaseHelper.getCumulusAiCustomAppsDataList(this@EmailVerificationActivity)
                            // Reset to the number of rows now stored, so a later pass through the
                            // save flow starts from the current total.
                            listSize =
                                cumulusAiAppsDataList_.size + cumulusAiCustomAppsDataList_.size

                            // Whatever has just been inserted decides the destination: at least
                            // one stored group opens HomeActivity, and none opens
                            // GetStartedScreenActivity. Both paths close the progress dialog and
                            // clear the task.
                            if (cumulusAiAppsDataList_.size + cumulusAiCustomAppsDataList_.size > 0) {
                                Utility.dismissProgressDialog(this@EmailVerificationActivity)

                                intent =
                                    Intent(this@EmailVerificationActivity, HomeActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.slide_in_right, R.anim.slide_out_left
                                )
                                finishAffinity()

                                // Display a success message using Toast
                                val message =
                                    "Your OTP has been successfully verified. Welcome back!"
                                Toast.makeText(
                                    this@EmailVerificationActivity, message, Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Utility.dismissProgressDialog(this@EmailVerificationActivity)

                                intent = Intent(
                                    this@EmailVerificationActivity,
                                    GetStartedScreenActivity::class.java
                                )
                                startActivity(intent)
                                overridePendingTransition(
                                    R.anim.slide_in_right, R.anim.slide_out_left
                                )
                                finishAffinity()

                                // Display a success message using Toast
                                val message =
                                    "Your OTP has been successfully verified. Welcome back!"
                                Toast.makeText(
                                    this@EmailVerificationActivity, message, Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        // Reached when the body or its data is null. The group selections and time
                        // limit in preferences are reset to empty and zero before moving to
                        // GetStartedScreenActivity.
                        val appnames = HashSet<String?>()
                        editor?.putInt("appTimeLimitValue", 0)
                        editor?.putInt("userActivitiesIds", 0)
                        editor?.putInt("appTimeLimitId", 0)
                        editor?.putStringSet("selectedApps", appnames)
                        editor?.putStringSet("selectedActivitiesNAMES", appnames)
                        editor?.putStringSet("selectedActivitiesIDs", appnames)
                        editor?.commit()
                        // SharedPreferences for saved data
                        val timeinhours = sharedPreferences?.getInt("appTimeLimitValue", 0)

                        intent = Intent(
                            this@EmailVerificationActivity, GetStartedScreenActivity::class.java
                        )
                        startActivity(intent)
                        finishAffinity()

                        // Display a success message using Toast
                        val message = "Your OTP has been successfully verified. Welcome back!"
                        Toast.makeText(this@EmailVerificationActivity, message, Toast.LENGTH_LONG)
                            .show()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            // Only a toast is shown, and the screen stays open.
            override fun onFailure(call: Call<UserActivitiesResponse?>, t: Throwable) {
                Toast.makeText(
                    this@EmailVerificationActivity,
                    "Something went wrong...please try again later.",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Refreshes the local activity catalogue from the server. The table is replaced when it is
     * empty or its row count differs from the server's. For example, 10 local rows against 12 from
     * the server replaces all of them, while 12 against 12 leaves the table untouched. The
     * four-argument insert stores name, lookup id, description and an empty fourth value.
     */
    private fun callActivitiesApi() {
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val token: String = sharedPreferences.getString("jwToken", "").toString()

        val activitiesCall: Call<ActivitiesResponse?>? =
            apiInterface.getActivitis(token, "getActivities") as Call<ActivitiesResponse?>?
        activitiesCall!!.enqueue(object : Callback<ActivitiesResponse?> {
            override fun onResponse(
                call: Call<ActivitiesResponse?>, response: Response<ActivitiesResponse?>
            ) {
                try {
                    val getActivitisResponse = response.body()
                    // A null body throws at the !! before the null check below runs. The catch
                    // swallows it, so nothing is stored.
                    val activityData = response.body()!!.data
                    if (getActivitisResponse != null) {
                        val userActivitiesSize: Int =
                            databaseHelper.getUserActivitiesDataList().size
                        if (userActivitiesSize == 0 || userActivitiesSize != getActivitisResponse.data!!.size) {
                            // The table is cleared before the data check, so an empty server list
                            // also leaves the catalogue empty.
                            databaseHelper.clearUserActivitiesListTable()
                            if (activityData != null && activityData.isNotEmpty()) {
                                for (activitiesResponseData: ActivitiesResponseData in activityData) {
                                    databaseHelper.insertUserActivitiesData(
                                        activitiesResponseData.activityName.toString(),
                                        activitiesResponseData.activitiesLkpId.toString(),
                                        activitiesResponseData.description.toString(),
                                        ""
                                    )
                                }
                            }
                        }

                        databaseHelper.getUserActivitiesDataList()
                    }

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ActivitiesResponse?>, t: Throwable) {
                // A timeout and every other failure both end in a toast. Nothing is retried.
                val isSocketTimeOut: Boolean = if (t is SocketTimeoutException) true else false
                if (isSocketTimeOut) {
                    Toast.makeText(
                        this@EmailVerificationActivity,
                        "Request timed out. Please try again later...",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@EmailVerificationActivity,
                        "Something went wrong...please try again later.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            }
        })
    }

    /**
     * Asks the server to send a new code to the stored email. The request carries the stored FCM
     * token (empty if none) and the device's ANDROID_ID.
     */
    private fun callLoginApi() {
        val adminEmail: String? = sharedPreferences.getString("adminEmail", null)

        val deviceid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val fcmToken =
            sharedPreferences.getString("fcmToken", "")

        val requestBody =
            LoginRequest(adminEmail.toString(), fcmToken.toString(), deviceid, "false")
        val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
        val loginCall: Call<LoginResponse?>? = apiInterface.getOtp(requestBody) as Call<LoginResponse?>?
        loginCall!!.enqueue(object : Callback<LoginResponse?> {
            override fun onResponse(
                call: Call<LoginResponse?>, response: Response<LoginResponse?>
            ) {
                try {
                    val loginResponse = response.body()
                    // Dismissed before the status is checked, so the dialog closes on success and
                    // error alike.
                    Utility.dismissProgressDialog(this@EmailVerificationActivity)

                    // Nothing to do on success. The countdown was already restarted by the resend
                    // click.
                    // A null body takes its status from the HTTP answer.
                    val statusCode = loginResponse?.statusCode ?: response.code()
                    if (loginResponse?.status == true && statusCode == 200) {

                    } else if (statusCode == 502 || statusCode == 504) {
                        Utility.showServerDownPopup(this@EmailVerificationActivity)
                    } else {
                        Toast.makeText(
                            this@EmailVerificationActivity,
                            loginResponse?.message ?: resources.getString(R.string.somethingwentWrong),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A timeout shows the server-down popup. Any other failure only closes the dialog,
            // with no message.
            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                Utility.dismissProgressDialog(this@EmailVerificationActivity)
                val isSocketTimeOut: Boolean = if (t is SocketTimeoutException) true else false
                if (isSocketTimeOut) {
                    runOnUiThread(Runnable {
                        Utility.showServerDownPopup(this@EmailVerificationActivity)
                    })
                }
            }
        })
    }

    /**
     * Used only by onCreate. The resend click does the same three steps inline.
     */
    private fun starttimerCode() {
        resendTimer.visibility = View.VISIBLE
        resend.visibility = View.GONE
        startTimerForResend()
    }

    /**
     * 30-second countdown with 1-second ticks. For example, 9400 ms left gives 9, shown as
     * "00:09". The "00:" prefix holds because the value never exceeds 30 seconds. The resend link
     * stays hidden until onFinish, so it cannot start a second timer while one is running. It is
     * cancelled when the screen is destroyed.
     */
    private fun startTimerForResend() {
        resendCountDown = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                try {
                    val f: NumberFormat = DecimalFormat("00")
                    resendTimer.text = "00:" + f.format(millisUntilFinished / 1000)
                } catch (e: Exception) {
                }
            }

            override fun onFinish() {
                resend.visibility = View.VISIBLE
                resendTimer.visibility = View.GONE
            }
        }.start()

    }

    /**
     * Gets a token for this device and, when the verification status is true, marks the user
     * logged in and stores the user id. It then uploads every stored group. If nothing is stored,
     * it goes straight to the server reload. Both a false status and a missing token end with a
     * message and leave the user on this screen.
     */
    fun callJWTTokenAPI(data: OTPVerifyResponse) {
        try {
            // The token request is keyed only by ANDROID_ID, which is sent as a query parameter in
            // the relative path.
            val deviceid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            val apiInterface = ApiClient.getotpClient()!!.create(ApiInterface::class.java)
            val jwtCall: Call<JWTReponse?>? = apiInterface.getJWToken("createJWTToken?deviceUniqueId=" + deviceid) as Call<JWTReponse?>?
            jwtCall!!.enqueue(object : Callback<JWTReponse?> {
                override fun onResponse(
                    call: Call<JWTReponse?>, response: Response<JWTReponse?>
                ) {
                    try {
                        val jwtResponse = response.body()

                        // Stored before any save or fetch call below is enqueued, because those
                        // calls read "jwToken" back from preferences. A null body (an error
                        // status) or null data stores nothing and ends in the message below.
                        if (jwtResponse?.data != null) editor.putString("jwToken", "Bearer " + jwtResponse.data)
                        editor.commit()

                        // orEmpty turns a null token into empty text, so a missing token ends in
                        // the generic error toast.
                        if (jwtResponse?.data.orEmpty().length > 0) {

                            if (data.status == true) {
                                editor.putBoolean("islogin", true)
                                // The user id must be stored before the save calls below, because
                                // each of them reads "userid" from preferences when building its
                                // body.
                                editor.putString("userid", data.data!!.userId.toString())
                                editor.apply()

                                editor.putBoolean("islogin", true)
                                editor.putString("userid", data.data!!.userId.toString())

                                editor.apply()

                                val cumulusAiAppsDataList: List<AppsModel> =
                                    databaseHelper.getCumulusAiAppsDataList(this@EmailVerificationActivity)
                                val cumulusAiCustomAppsDataList: List<AppsModel> =
                                    databaseHelper.getCumulusAiCustomAppsDataList(this@EmailVerificationActivity)

                                // Set before any save is enqueued, so every save response
                                // decrements from the full total of standard plus custom groups.
                                listSize =
                                    cumulusAiAppsDataList.size + cumulusAiCustomAppsDataList.size

                                // Local groups are uploaded first. The reload with source "3" runs
                                // here only when nothing is stored locally. Otherwise it is
                                // triggered from the save response that brings listSize to zero.
                                if (cumulusAiAppsDataList.size + cumulusAiCustomAppsDataList.size > 0) {

                                    if (cumulusAiAppsDataList.size > 0) {
                                        for (model: AppsModel in cumulusAiAppsDataList) {
                                            callSaveUserActivitiesApi(model)
                                        }
                                    }
                                    if (cumulusAiCustomAppsDataList.size > 0) {
                                        for (model: AppsModel in cumulusAiCustomAppsDataList) {
                                            callSaveUserCustomActivitiesApi(model)
                                        }
                                    }
                                } else {
                                    callActivitiesbyUserIdApi("3")
                                }
                            } else {
                                // A false verification status clears the boxes, returns focus to
                                // otp0 and shows the server's own message.
                                otp0.setText("")
                                otp1.setText("")
                                otp2.setText("")
                                otp3.setText("")
                                otp4.setText("")
                                otp5.setText("")
                                otp0.requestFocus()
                                Toast.makeText(this@EmailVerificationActivity, data.message, Toast.LENGTH_LONG)
                                    .show()
                            }
                        } else {
                            Utility.showToast(this@EmailVerificationActivity, resources.getString(R.string.somethingwentWrong))
                        }

                        // This dismissal runs right after the saves are enqueued, so the dialog is
                        // already closed while they and the reload are in progress.
                        Utility.dismissProgressDialog(this@EmailVerificationActivity)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A timeout shows the server-down popup. Other failures only close the dialog.
                override fun onFailure(call: Call<JWTReponse?>, t: Throwable) {
                    Utility.dismissProgressDialog(this@EmailVerificationActivity)
                    val isSocketTimeOut: Boolean = if (t is SocketTimeoutException) true else false
                    if (isSocketTimeOut) {
                        runOnUiThread(Runnable {
                            Utility.dismissProgressDialog(this@EmailVerificationActivity)
                            Utility.showServerDownPopup(this@EmailVerificationActivity)
                        })
                    }
                }
            })
        } catch (ex: Exception) {
            // Catches failures while building or enqueuing the call, such as a null client or call
            // hitting a !!. The exception is printed and the dialog stays open.
            ex.printStackTrace()
        }
    }
}
