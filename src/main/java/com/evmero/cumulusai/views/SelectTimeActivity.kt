/*
 * Lets the user choose a daily duration for the selected apps and saves it before moving on to the
 * activities screen. onCreate binds the views, restores any saved time through timerSetup, and
 * sets up click handling for discard, back, time selection and Next. A 24-hour MaterialTimePicker
 * writes the chosen time as an "HH:mm" string under "appTimer" in the "pref" shared preferences.
 * The Next handler relies on pickedHour, pickedMinute and formattedTime, which timerSetup and the
 * picker callback set. The apps stored under "selectedApps" are shown in a four-column grid.
 */
package com.evmero.cumulusai.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.SetTimeRecyclerAppsGridViewAppsAdapter
import com.evmero.cumulusai.firebase.FirebaseAnalyticsInstance
import com.evmero.cumulusai.utility.Utility
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SelectTimeActivity : AppCompatActivity() {

    private lateinit var done_btn: Button
    private lateinit var imageCalendar: ImageView
    private lateinit var previousBtn: Button
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set once in onCreate before any listener can run, so the later non-null assertions rely on
     * that order.
     */
    var editor: SharedPreferences.Editor? = null
    private lateinit var hourText: TextView
    lateinit var closeIcon: ImageView
    private lateinit var setTimeText:TextView
    private lateinit var setTimeLyt:ConstraintLayout
    private lateinit var hourMinutesLyt:ConstraintLayout
    private lateinit var progressBarLyt:ConstraintLayout

    /**
     * Filled by timerSetup from the saved value and by the picker callback; Next stays blocked
     * while either is null.
     */
    var pickedHour:Int?=null
    var pickedMinute:Int?=null

    /**
     * The "HH:mm" string that the Next handler saves; "00:00" counts as no time chosen.
     */
    var formattedTime:String?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_timelimit_new)

        sharedPreferences = getSharedPreferences("pref",MODE_PRIVATE)
        editor = sharedPreferences.edit()
        done_btn = findViewById(R.id.btn_continue)
        previousBtn = findViewById(R.id.previousBtn)
        hourText = findViewById(R.id.hourText)
        imageCalendar = findViewById(R.id.imageCalendar)
        closeIcon = findViewById(R.id.closeIcon)
        setTimeText = findViewById(R.id.setTimeText)
        setTimeLyt = findViewById(R.id.setTimeLyt)
        hourMinutesLyt = findViewById(R.id.hourMinutesLyt)
        progressBarLyt = findViewById(R.id.progressBarLyt)
        val activity: Activity = this
        val context: Context = this

        Utility.statusBarColor(context)

        // Must run after the findViewById calls because it toggles the visibility of the bound
        // views and writes hourText.
        timerSetup()

        //Discard changes watcher
        progressBarLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(context,getString(R.string.set_time_screen),getString(
                R.string.set_time_discard_changes_clicked))
           Utility.showDiscardPopup(context,activity)
        }
        //Previous button watcher
        previousBtn.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(context,getString(R.string.set_time_screen),getString(
                R.string.set_time_previous_clicked))
            onBackPressed()
        }

        setTimeLyt.setOnClickListener {
            FirebaseAnalyticsInstance.sendEvent(context,getString(R.string.set_time_screen),getString(
                R.string.set_time_time_lyt_clicked))

            showTimePickerDialog(hourText,imageCalendar,setTimeText,hourMinutesLyt)
        }


        //Next button watcher
        done_btn.setOnClickListener{
            FirebaseAnalyticsInstance.sendEvent(context,getString(R.string.set_time_screen),getString(
                R.string.set_time_next_clicked))

            // A picked time of exactly 00:00 is rejected too, since the string test treats it as
            // unset.
            if (formattedTime == "00:00" || pickedHour == null || pickedMinute ==null) {
                Toast.makeText(
                    context, "Please select time to set activities to continue.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Saves the time again before moving on, so the next screen reads the latest value
                // even if it came from timerSetup alone.
                editor!!.putString("appTimer", formattedTime)
                editor!!.apply()

                try {
                    intent = Intent(this, SelectActivitiesScreen::class.java)
                    startActivity(intent)
                    // The slide-in-from-right animation is the reverse of the one used in
                    // onBackPressed.
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }


        // Getting the selected apps
        val set = sharedPreferences.getStringSet("selectedApps", emptySet())
        val list = mutableListOf<String>()
        set!!.forEach {
            list.add(it)
        }

        //set list of selected apps to the recyclerview
        val recyclerView: RecyclerView = findViewById(R.id.appsRecyclerView)
        // The grid has four columns; for example, six selected apps fill one full row and two
        // cells of a second row.
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        recyclerView.adapter = SetTimeRecyclerAppsGridViewAppsAdapter(list, context)

    }

    /**
     * Restores the saved "appTimer" value into the three state fields and the views. A missing key
     * falls back to "00:00", which shows the calendar prompt instead of the duration text.
     */
    private fun timerSetup() {
        try {
            val stringDate: String? = sharedPreferences.getString("appTimer","00:00")
            val sdf = SimpleDateFormat("HH:mm")
            var mDate: Date? = null
            try {
                mDate = sdf.parse(stringDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            val cal = Calendar.getInstance()
            cal.setTime(mDate)

            // The raw stored string is kept, not reformatted, so the Next check compares against
            // exactly what was saved.
            formattedTime = stringDate
            pickedHour = cal.get(Calendar.HOUR_OF_DAY)
            pickedMinute = cal.get(Calendar.MINUTE)

            if (stringDate == "00:00") {
                imageCalendar.visibility = View.VISIBLE
                setTimeText.visibility = View.VISIBLE
                hourMinutesLyt.visibility = View.GONE
            } else {
                imageCalendar.visibility = View.GONE
                setTimeText.visibility = View.GONE
                hourMinutesLyt.visibility = View.VISIBLE

                val hour = cal.get(Calendar.HOUR_OF_DAY).toString()
                val min = cal.get(Calendar.MINUTE).toString()

                // Chooses singular or plural separately for hours and minutes; for example,
                // "02:01" gives hour "2" and min "1", so the label is "2 Hours 1 Min".
                if (hour.equals("1")) {
                    if (min.equals("1")) {
                        hourText.text = cal.get(Calendar.HOUR_OF_DAY)
                            .toString() + " Hour " + cal.get(Calendar.MINUTE) + " Min"
                    } else {
                        hourText.text = cal.get(Calendar.HOUR_OF_DAY)
                            .toString() + " Hour " + cal.get(Calendar.MINUTE) + " Mins"
                    }
                } else {
                    if (min.equals("1")) {
                        hourText.text = cal.get(Calendar.HOUR_OF_DAY)
                            .toString() + " Hours " + cal.get(Calendar.MINUTE) + " Min"
                    } else {
                        hourText.text = cal.get(Calendar.HOUR_OF_DAY)
                            .toString() + " Hours " + cal.get(Calendar.MINUTE) + " Mins"
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Reopens the picker at the stored time rather than at the in-memory fields. This works
     * because the positive click always saves to preferences before the dialog can be reopened.
     */
    fun showTimePickerDialog(
        hourText: TextView,
        imageCalendar: ImageView,
        timeText: TextView,
        hourMinutesLyt: ConstraintLayout
    ) {
        val stringDate: String? = sharedPreferences.getString("appTimer","00:00")
        val sdf = SimpleDateFormat("HH:mm")
        var mDate: Date? = null
        try {
            mDate = sdf.parse(stringDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val cal = Calendar.getInstance()
        cal.setTime(mDate)


        val picker =
            MaterialTimePicker.Builder()
                .setTitleText("Set Time")
                .setHour(cal.get(Calendar.HOUR_OF_DAY))
                .setTheme(R.style.ThemeOverlay_CustomTimePicker)
                .setMinute(cal.get(Calendar.MINUTE))
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .build()

        picker.show(supportFragmentManager, "MainActivity")

        // Runs only when the user confirms; dismissing the dialog leaves the state fields and
        // preferences unchanged.
        picker.addOnPositiveButtonClickListener {

            pickedHour = picker.hour
            pickedMinute = picker.minute

            // Zero-pads both parts; for example, hour 1 and minute 5 become "01:05", matching the
            // pattern timerSetup parses.
            formattedTime = String.format("%02d:%02d", pickedHour, pickedMinute)

            editor!!.putString("appTimer", formattedTime)
            editor!!.apply()

            imageCalendar.visibility = View.GONE
            // Uses the setTimeText field, not the timeText parameter; both refer to the same view
            // in this activity.
            setTimeText.visibility = View.GONE
            hourMinutesLyt.visibility = View.VISIBLE
            // Uses the same wording as timerSetup; for example, 1 and 5 give "1 Hour 5 Mins".
            val hour =
                if (pickedHour.toString() == "1") "$pickedHour Hour" else "$pickedHour Hours"
            val min =
                if (pickedMinute.toString() == "1") "$pickedMinute Min" else "$pickedMinute Mins"
            hourText.text = "$hour $min"

        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the reverse slide after the activity finishes, mirroring the forward transition
        // used by the Next button.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right)
    }

}
