/*
 * Shows the get-started screen, with a "Got it" button and an overflow menu. onCreate loads the
 * "pref" preferences and a DatabaseHelper, styles the status bar and stores "isSystemPref", then
 * initUI wires the two click handlers. The button records "getstartedclicked" and then routes
 * either to HomeActivity or to HintScreensActivity, depending on whether any app data is stored.
 * The menu is a PopupWindow whose entries open other screens, share the app, or clear the login
 * keys. Each click sends an analytics event first, and all preference writes go through the one
 * shared editor field.
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.utility.Utility

import java.util.ArrayList

class GetStartedScreenActivity : AppCompatActivity() {


    private lateinit var btn_Gotit: ConstraintLayout
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * A single editor is created in onCreate and reused by every handler, so each handler must
     * commit or apply its own changes.
     */
    private lateinit var editor: SharedPreferences.Editor
    lateinit var menuImage: ImageView
    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Set to true when the menu popup is shown.
     */
    var isPopupWindowShowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_getstarted_screen_new)
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()
        databaseHelper = DatabaseHelper(this).getInstance(this)
        val window: Window = getWindow()
        // Inside run, this is the Window, so the activity context has to be qualified as
        // this@GetStartedScreenActivity. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for
        // statusBarColor to take effect.
        window.run {

            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@GetStartedScreenActivity, R.color.black)
            val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
            // A light appearance makes the system draw dark status bar icons.
            windowInsetsController.isAppearanceLightStatusBars = true

        }


        menuImage = findViewById<ImageView>(R.id.getstartedivmenuinflater)
        Utility.statusBarColor(this@GetStartedScreenActivity)
        editor.putBoolean("isSystemPref",true)
        // apply queues an asynchronous disk write, and the commit that follows writes
        // synchronously and returns only once the write is done.
        editor.apply()
        editor.commit()

        // menuImage must be assigned before this call, because initUI attaches a listener to it
        // and an unassigned lateinit property throws UninitializedPropertyAccessException.
        initUI()
    }

    private fun initUI() {
        btn_Gotit = findViewById(R.id.btn_Gotit)
        btn_Gotit.setOnClickListener(View.OnClickListener {
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_button_clicked))
            editor.putBoolean("getstartedclicked", true)
            // commit is synchronous, so the flag is on disk before the next activity starts.
            editor.commit()
            // Either stored list being non-empty is enough to go home. For example, zero standard
            // apps and two custom apps lead to HomeActivity, and only when both lists are empty
            // does the hint flow open.
            if (databaseHelper.getCumulusAiAppsDataList(this@GetStartedScreenActivity).size > 0 || databaseHelper.getCumulusAiCustomAppsDataList(this@GetStartedScreenActivity).size > 0) {
                // This assignment replaces the activity's own intent property instead of declaring
                // a local variable.
                intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
            } else {
                intent = Intent(this, HintScreensActivity::class.java)
                // putParcelableArrayListExtra takes an ArrayList of Parcelable items, so the
                // result of getAppInfoList is copied into one.
                intent.putParcelableArrayListExtra("appInfoList", ArrayList(databaseHelper.getAppInfoList()))
                intent.putExtra("isFromGroup",false)
                startActivity(intent)
            }


        })

        menuImage.setOnClickListener(View.OnClickListener {
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_clicked))
            showMenuInflaterMenu(menuImage);
        })
    }
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
    override fun onBackPressed() {
        // super finishes the activity, and the launcher intent below then brings up the device
        // home screen. The flag is needed because the launcher belongs to a separate task.
        super.onBackPressed()
        // Navigate to the home screen
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }



    /**
     * A new popup is inflated and shown on every call, anchored below the given view.
     */
    private fun showMenuInflaterMenu(anchorView: View) {
        val layoutInflater = this@GetStartedScreenActivity.layoutInflater
        val popupView: View = layoutInflater.inflate(R.layout.homemenuitemsnew, null)
        // With the focusable argument set to true, the popup takes focus, so a back press or an
        // outside tap dismisses it.
        val popupWindow = PopupWindow(
            popupView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            true
        )

        // The transparent background keeps the layout's own shape visible while still giving the
        // popup a background drawable.
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Apply animation to the popup view
        val animation = AnimationUtils.loadAnimation(
            this@GetStartedScreenActivity,
            R.anim.dropenter
        )
        popupView.startAnimation(animation)

        // Set popup window dimensions and show it below the anchor view with offset
        val pixelValue = resources.getDimensionPixelSize(com.intuit.sdp.R.dimen._15sdp)
        popupWindow.setWindowLayoutMode(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // The negative x offset shifts the popup left of the anchor by the 15sdp dimension in
        // pixels, and the zero y offset places it directly beneath.
        popupWindow.showAsDropDown(anchorView, -pixelValue, 0)
        isPopupWindowShowing = true

        // Handle clicks on menu items
        val createGroup = popupView.findViewById<TextView>(R.id.createGroup)
        val aboutUs = popupView.findViewById<TextView>(R.id.aboutUs)
        val recommendUs = popupView.findViewById<TextView>(R.id.recommendUs)
        val menuNotification = popupView.findViewById<TextView>(R.id.menuNotification)
        val loginUser = popupView.findViewById<TextView>(R.id.loginUser)
        val logoutUser = popupView.findViewById<TextView>(R.id.logoutUser)
        val logoutLyt = popupView.findViewById<ConstraintLayout>(R.id.logoutLyt)
        val loginLyt = popupView.findViewById<ConstraintLayout>(R.id.loginLyt)

        // Both keys default to false and an empty string, so a fresh install shows the login
        // option.
        val isLogin = sharedPreferences.getBoolean("islogin",false)
        val userId = sharedPreferences.getString("userid","")

        // Show the logout option only for a logged-in user
        if (userId!!.isNotEmpty() && isLogin) {
            loginLyt.visibility = View.GONE
            logoutLyt.visibility = View.VISIBLE
        } else {
            loginLyt.visibility = View.VISIBLE
            logoutLyt.visibility = View.GONE
        }

        // This entry, named createGroup, opens SettingsActivity. Every entry dismisses the popup
        // before acting, so it does not stay over the new screen.
        createGroup.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_settings_clicked))
            startActivity(Intent(this@GetStartedScreenActivity, SettingsActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        aboutUs.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_about_us_clicked))
            startActivity(Intent(this@GetStartedScreenActivity, AboutUsActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        recommendUs.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_recommend_us_clicked))
            Utility.recommendUs(this@GetStartedScreenActivity)
        }

        menuNotification.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_notification_clicked))
            startActivity(Intent(this@GetStartedScreenActivity, NotificationActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        loginUser.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_login_clicked))
            val intent = Intent(this@GetStartedScreenActivity, EmailSetupActivity::class.java)
            // The flag is committed before EmailSetupActivity starts, so the flag is already saved
            // when that screen opens.
            editor.putBoolean("isfromLoginOption", true)
            editor.commit()
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        logoutUser.setOnClickListener {
            popupWindow.dismiss()
            FirebaseAnalyticsInstance.sendEvent(this,getString(R.string.get_started_screen),getString(R.string.get_started_screen_menu_logout_clicked))
            // Clearing both login keys means the next menu shows the login row again. The user is
            // then sent to HomeActivity with a confirmation toast.
            editor.putBoolean("islogin", false)
            editor.putString("userid", "")
            editor.commit()
            val intent = Intent(this@GetStartedScreenActivity, HomeActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            Toast.makeText(this@GetStartedScreenActivity, "Logout has been successful.", Toast.LENGTH_LONG).show()

        }
    }
}
