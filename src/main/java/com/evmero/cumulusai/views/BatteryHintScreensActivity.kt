/*
 * Runs a two-page swipeable hint sequence about battery settings, with a row of dots marking the
 * current page, and ends by opening the system settings screen for this app. onCreate styles the
 * status bar, opens the "pref" preferences, builds the dots and then attaches the pager adapter
 * and page listeners, all of which read the same layouts array. The adapter inflates each page,
 * loads its image with Glide and wires that page's buttons. Skipping from page one, or pressing a
 * "Done" button on page two, stores "batteryPermision" as true in "pref". Back returns to
 * HomeActivity.
 */
package com.evmero.cumulusai.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import com.bumptech.glide.Glide
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.PrefManager
import com.evmero.cumulusai.utility.Utility

class BatteryHintScreensActivity : AppCompatActivity() {
    private lateinit var prefManager: PrefManager
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Created once in onCreate and dereferenced with !! inside button listeners, which can only
     * fire after onCreate has run.
     */
    private var editor: SharedPreferences.Editor? = null

    private lateinit var databaseHelper: DatabaseHelper

    private lateinit var viewPager: ViewPager
    private lateinit var dotsLayout: LinearLayout
    /**
     * Page layout ids; its size sets the page count, the number of dots and the valid positions
     * for the listeners.
     */
    private lateinit var layouts: IntArray
    /**
     * Holds one dot per entry in layouts, at the same index as its page.
     */
    private lateinit var dotsImageView: Array<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order below matters: layouts must be assigned before addBottomDots and the adapter
        // run, because both read layouts.size.
        prefManager = PrefManager(this)
        databaseHelper = DatabaseHelper(this)


        setContentView(R.layout.activity_hintscreen)

        val window: Window = this@BatteryHintScreensActivity.getWindow()
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.black))
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        Utility.statusBarColorHintScreen(this@BatteryHintScreensActivity)


        // A private preferences file named "pref"; the editor is kept and used by the skip and
        // done handlers.
        sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()


        Utility.statusBarColor(this@BatteryHintScreensActivity)

        // adding bottom dots
        viewPager = findViewById(R.id.view_pager)
        dotsLayout = findViewById(R.id.layoutDots)
        // Position 0 is the first hint page and position 1 the second; the adapter's when branches
        // depend on this order.
        layouts = intArrayOf(R.layout.batteryhintscreen1, R.layout.batteryhintscreen2)
        // Dots are built before the adapter and listeners are attached, so onPageSelected always
        // finds dotsImageView filled.
        addBottomDots()
        val myViewPagerAdapter = MyViewPagerAdapter()
        viewPager.adapter = myViewPagerAdapter
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener)
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener2)
    }

    /**
     * Returns an index offset from the current page, e.g. on page 0 getItem(1) is 1, the next
     * page.
     */
    private fun getItem(i: Int): Int {
        return viewPager.currentItem + i
    }

    /**
     * Clears dotsLayout and adds one inactive dot per page, each with 8 px side margins, then
     * marks the first dot as active.
     */
    private fun addBottomDots() {
        // Assigning an empty array first means the property is initialised even if building the
        // real array throws.
        dotsImageView = emptyArray()
        try {
            dotsImageView = Array(layouts.size) { ImageView(this) }
            dotsLayout.removeAllViews()
            for (i in layouts.indices) {
                dotsImageView[i].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.nonactive_dot))
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(8, 0, 8, 0)
                dotsLayout.addView(dotsImageView[i], params)
            }
            // The pager opens on position 0, so the first dot starts out active.
            dotsImageView[0].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.active_dot))
        } catch (e: Exception) {
        }
    }


    /**
     * On each page change, every dot is reset to inactive and then the selected position's dot is
     * set active; position is always below layouts.size because the adapter count comes from it.
     */
    private val viewPagerPageChangeListener: OnPageChangeListener = object : OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            for (i in layouts.indices){  //nonactive_dot
                dotsImageView[i].setImageDrawable(
                    ContextCompat.getDrawable(applicationContext, R.drawable.nonactive_dot)
                )
            }
            dotsImageView[position].setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.active_dot)
            )
        }
        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Does the same reset and highlight as the first listener; both are registered, so each
     * selection redraws the dots twice and ends in the same state.
     */
    private val viewPagerPageChangeListener2: OnPageChangeListener = object : OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            for (i in layouts.indices){  //nonactive_dot
                dotsImageView[i].setImageDrawable(
                    ContextCompat.getDrawable(applicationContext, R.drawable.nonactive_dot)
                )
            }
            dotsImageView[position].setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.active_dot)
            )
        }
        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Opens the system app-details settings page for this package using a "package:" URI, then
     * finishes. If no activity handles that intent, it opens the general application list instead.
     */
    private fun launchHomeScreen() {
        try {

            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri: Uri = Uri.parse("package:$packageName")
            intent.data = uri
            startActivity(intent)
            // Calling finish after starting settings removes this activity from the back stack.
            finish()

        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
            startActivity(intent)
            finish()
        }

    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * super.onBackPressed finishes this activity by default. HomeActivity is then started with a
     * slide-from-left animation, and the activity's intent property is replaced along the way.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }


    inner class MyViewPagerAdapter : PagerAdapter() {
        /**
         * One drawable per page, at the same index as layouts.
         */
        private val screenImageViewId = arrayListOf(
            R.drawable.battery_hint1,
            R.drawable.battery_hint2
        )

        /**
         * The page is inflated with attachToRoot false and then added to the container explicitly.
         * The view itself is returned as the page key, which isViewFromObject compares.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(layouts[position], container, false)
                .apply {

                    // Inside apply, findViewById searches the inflated page, so each page layout
                    // must contain hintlImage.
                    val screenImageView = findViewById<ImageView>(R.id.hintlImage)
                    // Starts as the first image, so any position other than 0 or 1 would show it.
                    var image = screenImageViewId[0]
                    when (position) {
                        0 -> image = screenImageViewId[0]
                        1 -> image = screenImageViewId[1]
                    }
                    try {
                        Glide.with(this@BatteryHintScreensActivity)
                            .load(image)
                            .into(screenImageView)

                    } catch (ex: PackageManager.NameNotFoundException) {
                        ex.printStackTrace()
                    }
                    // Each page layout has its own button ids, so each position looks up and wires
                    // only its own buttons.
                    when (position) {
                        0 -> {
                            val gotItBtn1 = findViewById<Button>(R.id.gotitBtn1)
                            gotItBtn1.setOnClickListener {
                                // A label reading "Done", ignoring case, leaves the flow.
                                // Otherwise both branches call setCurrentItem(currentItem + 1),
                                // e.g. from 0 to 1. ViewPager clamps an index past the last page.
                                if (gotItBtn1.text.toString()
                                        .equals("Done", ignoreCase = true)
                                ) {
                                    launchHomeScreen()
                                } else
                                    if ((getItem(1) + 1) >= layouts.size) {
                                        viewPager.setCurrentItem((getItem(1)), true)
                                    } else {
                                        viewPager.setCurrentItem((getItem(1)), true)
                                    }

                            }

                            // The flag is committed synchronously before leaving, so it is stored
                            // before this activity finishes.
                            val skipBtn1 = findViewById<TextView>(R.id.skipBtn1)
                            skipBtn1.setOnClickListener {
                                editor!!.putBoolean("batteryPermision", true)
                                editor!!.commit()

                                launchHomeScreen()
                            }

                        }
                        1 -> {
                            val gotItBtn2 = findViewById<Button>(R.id.gotitBtn2)
                            val previousBtn1 = findViewById<Button>(R.id.previousBtn1)

                            gotItBtn2.setOnClickListener {
                                if (gotItBtn2.text.toString()
                                        .equals("Done", ignoreCase = true)
                                ) {
                                    // The flag is written after launchHomeScreen returns. finish
                                    // only schedules the close, so the commit still runs.
                                    launchHomeScreen()
                                    editor!!.putBoolean("batteryPermision", true)
                                    editor!!.commit()
                                } else
                                    if ((getItem(1) + 1) >= layouts.size) {
                                        viewPager.setCurrentItem((getItem(1)), true)
                                    } else {
                                        viewPager.setCurrentItem((getItem(1)), true)
                                    }


                            }
                            previousBtn1.setOnClickListener {
                                // Steps back one page. The check keeps page 0 from moving to -1.
                                val prevItem = viewPager.currentItem - 1
                                if (prevItem >= 0) {
                                    viewPager.setCurrentItem(prevItem, true)
                                }
                            }
                        }

                    }
                    container.addView(this)
                }

        override fun getCount(): Int {
            return layouts.size
        }

        /**
         * Removes the view that instantiateItem added and returned for this position.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View?)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }
    }
}
