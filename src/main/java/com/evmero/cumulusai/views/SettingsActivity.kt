/*
 * Runs the settings screen, where tapping a card opens a rate-us dialog, a mail composer, the
 * notification screen or, for a logged-in user, an account-deletion confirmation. Every card tap
 * logs an analytics event first. The delete, contact and rate cards are also disabled on tap and
 * re-enabled one second later by a posted runnable. Confirming deletion checks connectivity, shows
 * a progress dialog and sends a Retrofit request carrying the stored token; a non-null response
 * body clears login keys, stored sets and two database tables, opens the email setup screen and
 * closes the task. State passes through the "pref" SharedPreferences file and its editor, which
 * initUI creates before any handler or callback writes through them.
 */
package com.evmero.cumulusai.views

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.DeleteUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.utility.Utility

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The lateinit views and preferences are assigned only in initUI, so nothing may read them before
 * onCreate has run.
 */
class SettingsActivity : AppCompatActivity() {
    private lateinit var rateUsLyt: CardView
    private lateinit var contactUsLyt: CardView
    private lateinit var notificationLyt: CardView

    private lateinit var deleteUserAccountLyt: CardView
    private val contactUsMail = "support@mail.example"
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Created in initUI and replaced in callJWTTokenAPI; the delete callback writes through it
     * with !!, so it relies on one of them having run.
     */
    var editor: SharedPreferences.Editor? = null
    /**
     * Holds whichever popup was built last, either the rate-us dialog or the delete confirmation,
     * since deleteUserPopup assigns the same field.
     */
    private var rateUsDialog: Dialog? = null
    private var dialog: Dialog? = null
    private lateinit var backIcon: ImageView
    lateinit var databaseHelper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_new)
        databaseHelper = DatabaseHelper(this).getInstance(this)
        // Must follow setContentView, because the findViewById calls in initUI need the inflated
        // layout.
        initUI()
    }

    private fun initUI() {
        contactUsLyt = findViewById<CardView>(R.id.contactUsLyt)
        rateUsLyt = findViewById<CardView>(R.id.rateUsLyt)
        notificationLyt = findViewById<CardView>(R.id.notificationLyt)
        deleteUserAccountLyt = findViewById<CardView>(R.id.deleteUserAccountLyt)
        backIcon = findViewById<ImageView>(R.id.backIcon)
        // The same file name is opened in callJWTTokenAPI, so the token it stores is the one read
        // by callDeleteUserActivitiesApi.
        sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        // A missing "userid" key yields the "" default, so the !! below does not throw for it. The
        // card shows only when both values hold: islogin true with userid "" still hides it.
        var isLogin=sharedPreferences.getBoolean("islogin",false)
        var userId=sharedPreferences.getString("userid","")
        if(userId!!.length>0 &&isLogin)
            deleteUserAccountLyt.visibility=View.VISIBLE
        else
            deleteUserAccountLyt.visibility=View.GONE

        deleteUserAccountLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(
                this,
                getString(R.string.settings_screen), getString(R.string.settings_screen_delete_account_clicked))
            Log.d("SettingsActivityNew", "deleteUserAccountLyt clicked")
            // Disabled before the popup opens; the popup's buttons re-enable it, and so does the
            // runnable posted in finally.
            deleteUserAccountLyt.setEnabled(false)

            // Re-enable after a short delay to block repeated taps
            try {
                deleteUserPopup()
            } catch (ex: ActivityNotFoundException) {
            } finally {
                deleteUserAccountLyt.postDelayed(Runnable { deleteUserAccountLyt.isEnabled = true },1000)
            }
        }

        contactUsLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(
                this,
                getString(R.string.settings_screen), getString(R.string.settings_screen_contact_us_clicked))
            contactUsLyt.setEnabled(false)

            // ACTION_SENDTO with a mailto: URI limits the targets to apps that handle email
            // addresses.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$contactUsMail"))
            try {
                // The inner catch turns a missing mail app into a toast, and the outer finally
                // still schedules the re-enable after 1000 ms whether or not startActivity threw.
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "Mail account not configured.", Toast.LENGTH_SHORT).show()
                }
            } finally {
                contactUsLyt.postDelayed(Runnable { contactUsLyt.isEnabled = true },1000)
            }

        }
        backIcon.setOnClickListener {
            finish()
        }


        rateUsLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(
                this,
                getString(R.string.settings_screen), getString(R.string.settings_screen_rate_us_clicked))
            rateUsLyt.setEnabled(false)

            try {
                rateUsPopup()
            } catch (ex: ActivityNotFoundException) {
            } finally {
                rateUsLyt.postDelayed(Runnable { rateUsLyt.isEnabled = true },1000)
            }

        }

        notificationLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(
                this,
                getString(R.string.settings_screen), getString(R.string.settings_screen_notification_clicked))
            // Unlike the other cards this one is not disabled. overridePendingTransition must
            // follow startActivity to apply the slide animation to this transition.
            val notificationIntent = Intent(this, NotificationActivity::class.java)
            startActivity(notificationIntent)
            overridePendingTransition(
                R.anim.slide_in_right, R.anim.slide_out_left
            )
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Builds a fresh Dialog on each call. The back key can cancel it but a touch outside cannot,
     * and all three buttons re-enable rateUsLyt and dismiss the dialog if it is showing.
     */
    private fun rateUsPopup() {
        rateUsDialog = Dialog(this)
        // requestWindowFeature has to come before setContentView; Android rejects the feature
        // request once content is added.
        rateUsDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rateUsDialog!!.setContentView(R.layout.rate_us_popup)
        rateUsDialog!!.setCanceledOnTouchOutside(false)
        rateUsDialog!!.setCancelable(true)
        rateUsDialog!!.show()
        // The button lookups work only after setContentView, and show() runs first so the content
        // view is in place.
        rateUsDialog!!.findViewById<View>(R.id.rate_now).setOnClickListener {
            rateUsLyt.setEnabled(true)
            if (rateUsDialog != null && rateUsDialog!!.isShowing()) rateUsDialog!!.dismiss()
            try {
                // Tries the store link directly first; only when no activity handles it does the
                // catch fall back to a chooser for the same link.
                val marketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.evmero.cumulusai&hl=en-IN")
                )
                startActivity(marketIntent)
            } catch (e: ActivityNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.evmero.cumulusai&hl=en-IN")
                )
                // The system's chooser always opens; with no app for the link it says so.
                startActivity(Intent.createChooser(intent, null))
            }
        }
        rateUsDialog!!.findViewById<View>(R.id.later).setOnClickListener {
            rateUsLyt.setEnabled(true)
            if (rateUsDialog != null && rateUsDialog!!.isShowing()) rateUsDialog!!.dismiss()
        }
        rateUsDialog!!.findViewById<View>(R.id.no_thanks).setOnClickListener {
            rateUsLyt.setEnabled(true)
            if (rateUsDialog != null && rateUsDialog!!.isShowing()) rateUsDialog!!.dismiss()
        }
    }


    /**
     * Reuses the rate-us dialog field and the general popup layout. It gives the dialog a
     * transparent window background so the layout's own shape shows, replaces the title text, and
     * hides the activity name view.
     */
    private fun deleteUserPopup() {
        rateUsDialog = Dialog(this)
        rateUsDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rateUsDialog!!.setContentView(R.layout.user_delete_popup_new)
        rateUsDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        rateUsDialog!!.setCanceledOnTouchOutside(false)
        rateUsDialog!!.setCancelable(true)
        rateUsDialog!!.show()
        var appNameTv=rateUsDialog!!.findViewById<TextView>(R.id.appNameTv)
        var activityNameTv=rateUsDialog!!.findViewById<TextView>(R.id.activityName)
        appNameTv.text="Are you sure you want to delete your Account?"
        activityNameTv.visibility=View.GONE
        // The dismissal and the network check both sit inside the isShowing test, so a tap after
        // the dialog is gone starts no request. The progress dialog shown here is dismissed by the
        // request callbacks.
        rateUsDialog!!.findViewById<View>(R.id.yesBtn).setOnClickListener {
            deleteUserAccountLyt.setEnabled(true)
            if (rateUsDialog != null && rateUsDialog!!.isShowing()) {
                rateUsDialog!!.dismiss()
                if(Utility.isNetworkAvailable(this)){
                    Utility.showProgressDialog(this,"Please wait...")
                    callDeleteUserActivitiesApi()
                }
                else{
                    Toast.makeText(this,getString(R.string.noNetwork),Toast.LENGTH_SHORT).show()
                }
            }

        }
        rateUsDialog!!.findViewById<View>(R.id.noBtn).setOnClickListener {
            deleteUserAccountLyt.setEnabled(true)
            if (rateUsDialog != null && rateUsDialog!!.isShowing()) rateUsDialog!!.dismiss()
        }

        rateUsDialog!!.findViewById<View>(R.id.closeImage).setOnClickListener {
            deleteUserAccountLyt.setEnabled(true)
            if (rateUsDialog != null && rateUsDialog!!.isShowing()) rateUsDialog!!.dismiss()
        }
    }

    /**
     * Reads userid and jwToken fresh on each call. A userid of "42" gives the path
     * "deleteUser?userId=42", and missing keys fall back to "".
     */
    private fun callDeleteUserActivitiesApi(){
        var userId=sharedPreferences.getString("userid","")
        val apiInterface: ApiInterface
        val retrofit = ApiClient.getotpClient()!!
        apiInterface = retrofit.create<ApiInterface>(ApiInterface::class.java)
        val jwtToken: String? = sharedPreferences.getString("jwToken", "")
        // The result is cast to a nullable Call, and the !! on enqueue throws if
        // deleteUserActivities returned null.
        val call: Call<DeleteUserActivitiesResponse?>? = apiInterface.deleteUserActivities(jwtToken,"deleteUser?userId=$userId") as Call<DeleteUserActivitiesResponse?>?
        call!!.enqueue(object : Callback<DeleteUserActivitiesResponse?> {
            override fun onResponse(
                call: Call<DeleteUserActivitiesResponse?>,
                response: Response<DeleteUserActivitiesResponse?>
            ) {
                try {
                    var deleteResponse: DeleteUserActivitiesResponse? =
                        response.body()
                    // Success is judged only by a non-null body; Retrofit's body() returns null
                    // for non-2xx responses, so those take the else branch.
                    if (deleteResponse != null && jwtToken != null) {
                        // apply writes these three keys asynchronously. The later commit writes
                        // the cleared sets and time-limit values synchronously before navigation.
                        editor!!.putBoolean("islogin", false)
                        editor!!.putString("userid", "")
                        editor!!.apply()
                        databaseHelper.clearCumulusAIAppsListTable()
                        databaseHelper.clearCumulusAICustomAppsListTable()
                        editor!!.putStringSet("selectedApps", HashSet<String>())
                        editor!!.putStringSet("recentlyOpenApps", HashSet<String>())
                        editor!!.putStringSet("selectedActivitiesNAMES", HashSet<String>())
                        editor!!.putStringSet("selectedActivitiesIDs", HashSet<String>())
                        editor!!.putInt("appTimeLimitId", 0)
                        editor!!.putInt("appTimeLimitValue", 0)
                        editor!!.commit()
                        // Dismissed before navigation, while this activity can still host the
                        // progress dialog.
                        Utility.dismissProgressDialog(this@SettingsActivity);
                        val intent = Intent(this@SettingsActivity, EmailSetupActivity::class.java)
                        // Committed before startActivity so the email setup screen finds the flag
                        // already false.
                        editor!!.putBoolean("isfromLoginOption", false)
                        editor!!.commit()
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                        )
                        // finishAffinity closes this activity and those below it in the task, so
                        // back cannot return to screens from the deleted session.
                        finishAffinity()
                        Toast.makeText(this@SettingsActivity,"User Account has been Deleted Successfully.",Toast.LENGTH_SHORT).show()
                    }
                    else {
                        // Reached for a null body, as with an error HTTP status. The progress
                        // dialog is dismissed here as well.
                        Toast.makeText(this@SettingsActivity,"Something went wrong.",Toast.LENGTH_SHORT).show()
                        Utility.dismissProgressDialog(this@SettingsActivity);
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Called for network or conversion failures, as opposed to HTTP error statuses, which
            // arrive in onResponse.
            override fun onFailure(call: Call<DeleteUserActivitiesResponse?>, t: Throwable) {
                Toast.makeText(this@SettingsActivity, "Something went wrong...please try again later.", Toast.LENGTH_LONG).show()
                Utility.dismissProgressDialog(this@SettingsActivity)

            }


        })

    }

    /**
     * Rebinds the preferences and editor to the passed context's "pref" file and sends the
     * device's ANDROID_ID as deviceUniqueId. The returned token is stored with a "Bearer " prefix:
     * data "abc" is saved as "Bearer abc", the value callDeleteUserActivitiesApi passes to
     * deleteUserActivities.
     */
    fun callJWTTokenAPI(context: Context) {
        try {
            Log.e("TAG", "callJWTTokenAPI: ")
            sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit()
            val uniqueId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val apiInterface: ApiInterface
            val retrofitForInit =
                ApiClient.getotpClient()!!
            apiInterface = retrofitForInit.create(ApiInterface::class.java)
            val call: Call<JWTReponse?>? = apiInterface.getJWToken("createJWTToken?deviceUniqueId=$uniqueId") as Call<JWTReponse?>?
            call!!.enqueue(object : Callback<JWTReponse?> {
                override fun onResponse(call: Call<JWTReponse?>, response: Response<JWTReponse?>) {
                    try {
                        // A null body makes !! throw; the catch prints the error and the stored
                        // token stays as it was.
                        var jwtResponse = response.body()!!
                        val jwtToken = jwtResponse.data
                        editor!!.putString("jwToken", "Bearer $jwtToken")
                        editor!!.commit()
                        Log.e("TAG", "jwtToken!~~~~~~: received")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // A failed request does nothing, so any earlier "jwToken" value is kept.
                override fun onFailure(call: Call<JWTReponse?>, t: Throwable) {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
