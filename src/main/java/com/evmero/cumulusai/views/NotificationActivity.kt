/*
 * Lists stored user notifications and lets the user clear them all. initUI binds the views and
 * reads the notifications from the DatabaseHelper: a non-empty result shows them in reverse order
 * with the clear button, an empty one shows only the validation text. The clear button opens a
 * confirmation dialog whose yes button empties the table and switches to the empty-state views.
 * Leaving by the back icon or the back key opens HomeActivity, and every resume calls
 * Utility.notificationsAccessPermission.
 */
package com.evmero.cumulusai.views

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.NotificationAdapter
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.Utility

class NotificationActivity : AppCompatActivity() {

    private lateinit var backIcon: ImageView
    private lateinit var clearAllBtn: Button
    private lateinit var recyclerViewNotification: RecyclerView
    private lateinit var validationTextView: TextView
    private lateinit var databaseHelper: DatabaseHelper
    lateinit var sharedPreferences: SharedPreferences
    var editor: SharedPreferences.Editor ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // databaseHelper must be set before initUI, which queries it.
        databaseHelper = DatabaseHelper(this).getInstance(this)
        initUI()
    }
    private fun initUI(){
        backIcon = findViewById(R.id.backIcon)
        clearAllBtn = findViewById(R.id.clearAllBtn)
        recyclerViewNotification = findViewById(R.id.recyclerViewNotification)
        validationTextView = findViewById(R.id.validationTextView)
        sharedPreferences =  getSharedPreferences("pref", MODE_PRIVATE)
        editor = sharedPreferences.edit()

        backIcon.setOnClickListener {
            finish()
            startActivity(Intent(this, HomeActivity::class.java))
        }

        clearAllBtn.setOnClickListener {
            showDeleteNotificationsPopup()
        }

        // The list is read once here to pick the visible views and again below for the adapter.
        if (databaseHelper.getUserNotificationsDataList().size > 0) {
            validationTextView.visibility = View.GONE
            recyclerViewNotification.visibility = View.VISIBLE
            clearAllBtn.visibility = View.VISIBLE

            recyclerViewNotification.layoutManager = LinearLayoutManager(this)

            // The adapter receives the rows in the reverse of the order the helper returns them.
            val reversedUserNotificationList = databaseHelper.getUserNotificationsDataList().reversed()

            val adapter = NotificationAdapter(this,reversedUserNotificationList)
            recyclerViewNotification.adapter = adapter
        }else{
            validationTextView.visibility = View.VISIBLE
            recyclerViewNotification.visibility = View.GONE
            clearAllBtn.visibility = View.GONE
        }
    }


     /**
      * Builds a confirmation dialog from user_delete_popup_new; any exception while building or
      * showing it is printed and no dialog appears.
      */
     fun showDeleteNotificationsPopup() {
        try {
            val dialog = Dialog(this)
            // The title feature must be requested before setContentView, and the transparent
            // window background lets the layout draw its own edges.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.setContentView(R.layout.user_delete_popup_new)
            val titleTv = dialog.findViewById<TextView>(R.id.appNameTv)
            titleTv.text = "Are you sure you want to delete all notifications?"
            dialog.findViewById<View>(R.id.yesBtn).setOnClickListener {
                if (dialog.isShowing) dialog.dismiss()

                // The table is cleared and the empty-state views shown without replacing the
                // adapter, since the list is hidden.
                databaseHelper.clearNotificationsListTable()
                validationTextView.visibility = View.VISIBLE
                recyclerViewNotification.visibility = View.GONE
                clearAllBtn.visibility = View.GONE
            }
            dialog.findViewById<View>(R.id.noBtn).setOnClickListener {
                if (dialog.isShowing) dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.closeImage).setOnClickListener {
                if (dialog.isShowing) dialog.dismiss()
            }
            // Not cancelable, so the back key and outside taps do not close it; only yes, no or
            // the close image do.
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        Utility.notificationsAccessPermission(this)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * super.onBackPressed finishes this screen, and HomeActivity is then started in its place.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this,HomeActivity::class.java))
    }
}
