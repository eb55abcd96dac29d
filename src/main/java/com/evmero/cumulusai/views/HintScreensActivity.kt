/*
 * Runs a three-page onboarding pager: each page inflates a hint layout, loads its illustration
 * with Glide and wires next, previous and skip buttons that move the ViewPager or leave the
 * screen. A row of indicator dots is built once in onCreate and then repainted by page-change
 * listeners, which share the dotsImageView array with addBottomDots. Leaving the screen goes
 * through launchHomeScreen, which checks the local database and opens either the app-configuration
 * screen or the home screen. The dot row must be built before the adapter and listeners are
 * attached, because the listeners index into dotsImageView by page position.
 */
package com.evmero.cumulusai.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import com.bumptech.glide.Glide
import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.utility.PrefManager
import com.evmero.cumulusai.utility.Utility

class HintScreensActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var dotsLayout: LinearLayout
    /**
     * Page layout ids in display order; its size drives the dot count, the adapter's page count
     * and the bounds checks in the next-button handlers.
     */
    private lateinit var layouts: IntArray
    private lateinit var prefManager: PrefManager
    /**
     * One dot per page, indexed by page position; filled in by addBottomDots and repainted on
     * every page change.
     */
    private lateinit var dotsImageView: Array<ImageView?>
    private lateinit var databaseHelper: DatabaseHelper

    private var activityFrom: String? = null

    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)
        databaseHelper = DatabaseHelper(this)
        setContentView(R.layout.activity_hintscreen)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // The status bar is painted black while its icons are switched to the light-bar (dark
            // icon) appearance; the two Utility calls below run afterwards and may override these
            // settings.
            statusBarColor = ContextCompat.getColor(this@HintScreensActivity, R.color.black)
            WindowCompat.getInsetsController(this, decorView).isAppearanceLightStatusBars = true


        }
        Utility.statusBarColorHintScreen(this)
        sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE)
        // The editor is opened here but nothing in this class writes through it.
        editor = sharedPreferences!!.edit()
        Utility.statusBarColor(this)
        viewPager = findViewById(R.id.view_pager)
        dotsLayout = findViewById(R.id.layoutDots)
        layouts = intArrayOf(
            R.layout.hintscreen1, R.layout.hintscreen2, R.layout.hintscreen3
        )

        // Called before the adapter is set so dotsImageView exists when the first onPageSelected
        // arrives.
        addBottomDots()

        val myViewPagerAdapter = MyViewPagerAdapter()
        viewPager.adapter = myViewPagerAdapter
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener)
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener2)
    }

    /**
     * Returns an index relative to the current page, not a page; for example, on page 0
     * getItem(+1) gives 1.
     */
    private fun getItem(i: Int): Int {
        return viewPager.currentItem + i
    }

    // Builds one indicator dot per hint page, with the first one marked active.
    private fun addBottomDots() {
        // Starts with an empty array so the field is initialised even if building the dots throws
        // part way.
        dotsImageView = arrayOfNulls(0)
        try {
            dotsImageView = Array<ImageView?>(layouts.size) { ImageView(this) }

            dotsLayout.removeAllViews()
            for (i in layouts.indices) {
                dotsImageView[i]?.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.nonactive_dot
                    )
                )
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // setMargins takes pixels, so the gap between dots is 16 px whatever the screen
                // density.
                params.setMargins(8, 0, 8, 0)
                dotsLayout.addView(dotsImageView[i], params)
            }
            dotsImageView[0]?.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.active_dot
                )
            )
        } catch (e: Exception) {

        }
    }

    private val viewPagerPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        // Repaints every dot as inactive and then marks the selected one; position comes from the
        // adapter, so it stays within 0 until layouts.size minus 1.
        override fun onPageSelected(position: Int) {

            for (i in layouts.indices) {
                dotsImageView[i]
                    ?.setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.nonactive_dot
                        )
                    )
            }
            dotsImageView[position]
                ?.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.active_dot
                    )
                )
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private val viewPagerPageChangeListener2 = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        // Performs the same repaint as the first listener, so the final state is the same
        // whichever runs last.
        override fun onPageSelected(position: Int) {
            for (i in layouts.indices) {
                dotsImageView[i]
                    ?.setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.nonactive_dot
                        )
                    )
            }
            dotsImageView[position]
                ?.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.active_dot
                    )
                )
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private fun launchHomeScreen() {
        try {
            // Both lists must be empty to open the configuration screen; for example, 0 saved apps
            // and 2 custom apps goes to HomeActivity.
            if (databaseHelper.getCumulusAiAppsDataList(this).size <= 0) {
                if (databaseHelper.getCumulusAiCustomAppsDataList(this).size <= 0) {
                    // Assigns the activity's own intent property, so later reads of getIntent
                    // return this target instead of the launch intent.
                    intent = Intent(this, ConfigureAppsActivity::class.java)
                    // Hands the full app info list and a false isFromGroup flag to the
                    // configuration screen.
                    intent!!.putParcelableArrayListExtra(
                        "appInfoList",
                        ArrayList(databaseHelper.getAppInfoList())
                    )
                    intent.putExtra("isFromGroup", false)
                    startActivity(intent)
                } else {
                    intent = Intent(
                        this,
                        HomeActivity::class.java
                    )
                    startActivity(intent)
                }
            } else {
                intent = Intent(
                    this,
                    HomeActivity::class.java
                )
                startActivity(intent)
            }

        } catch (e: Exception) {
            // Any failure here leaves the user on the hint screen, since no other navigation
            // follows.
            e.printStackTrace()
        }
    }

    /**
     * Builds each page on demand; since instantiateItem returns the inflated view itself,
     * isViewFromObject can compare by identity.
     */
    inner class MyViewPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without attaching so that the explicit addView at the end is the only
            // attach.
            val view = layoutInflater.inflate(layouts[position], container, false)

            val image = view.findViewById<ImageView>(R.id.hintlImage)
            // Page images are picked by position; any position past 2 falls back to the first
            // image.
            val imageId = when (position) {
                0 -> R.drawable.select_app_hint2
                1 -> R.drawable.select_time_hint2
                2 -> R.drawable.set_activity_hintthree
                else -> R.drawable.select_app_hint2
            }
            try {
                Glide.with(this@HintScreensActivity)
                    .load(imageId)
                    .into(image)

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            when (position) {

                0 -> {
                    val nextBtn = view.findViewById<Button>(R.id.gotitBtn1)

                    val skipBtn = view.findViewById<TextView>(R.id.skipBtn1)

                    nextBtn.setOnClickListener {
                        // A label of Done, in any case, ends the walkthrough; otherwise the button
                        // steps forward.
                        if (nextBtn.text.toString().equals("Done", ignoreCase = true)) {
                            launchHomeScreen()
                        } else {

                            // On page 0 this is 1 + 1 = 2, which is below 3, so the pager moves to
                            // page 1; the else branch is reached only if there are two or fewer
                            // pages.
                            val current = getItem(+1) + 1
                            if (current < layouts.size) { // move to next screen
                                viewPager.setCurrentItem(
                                    getItem(+1),
                                    true
                                )
                            } else {

                                nextBtn.text = "Done"
                                viewPager.setCurrentItem(
                                    getItem(+1),
                                    true
                                )
                            }
                        }
                    }

                    // Skipping goes straight to the same destination choice as finishing.
                    skipBtn.setOnClickListener {
                        launchHomeScreen()
                    }
                }

                1 -> {
                    val nextBtn = view.findViewById<Button>(R.id.gotitBtn2)
                    val previousBtn = view.findViewById<Button>(R.id.previousBtn1)
                    val skipBtn = view.findViewById<TextView>(R.id.skipBtn2)

                    nextBtn.setOnClickListener {
                        if (nextBtn.text.toString().equals("Done", ignoreCase = true)) {
                            launchHomeScreen()
                        } else {


                            // On page 1 this is 2 + 1 = 3, not below 3, so the else branch runs,
                            // which also moves to page 2.
                            val current = getItem(+1) + 1
                            if (current < layouts.size) { // move to next screen
                                viewPager.setCurrentItem(
                                    getItem(+1),
                                    true
                                )
                            } else {
                                // The move is identical to the if branch, so from page 1 the next
                                // button always reaches page 2.
                                viewPager.setCurrentItem(
                                    getItem(+1),
                                    true
                                )
                            }
                        }
                    }
                    previousBtn.setOnClickListener {
                        // From page 1 this gives 0, so the pager goes back to the first page.
                        val current = (viewPager.getCurrentItem() - 1)
                        if ((current) >= 0) { // move to previous screen
                            viewPager.setCurrentItem(current, true)
                        }
                    }
                    skipBtn.setOnClickListener {
                        launchHomeScreen()
                    }

                }

                2 -> {
                    // The last page has no skip button, so leaving happens through next or back.
                    val nextBtn = view.findViewById<Button>(R.id.gotitBtn3)
                    val previousBtn = view.findViewById<Button>(R.id.previousBtn2)

                    nextBtn.setOnClickListener {
                        if (nextBtn.text.toString().equals("Done", ignoreCase = true)) {
                            launchHomeScreen()
                        } else {
                            // On page 2 this is 4, so the else branch asks for item 3; ViewPager
                            // clamps that to the last page, so without a Done label the pager
                            // stays where it is.
                            val current = getItem(+1) + 1
                            if (current < layouts.size) { // move to next screen
                                viewPager.setCurrentItem(
                                    getItem(+1),
                                    true
                                )
                            } else {

                                viewPager.setCurrentItem(
                                    getItem(+1),
                                    true
                                )
                            }
                        }
                    }
                    previousBtn.setOnClickListener {

                        // From page 2 this gives 1; the check stops index -1 from ever being
                        // requested.
                        val current = (viewPager.getCurrentItem() - 1)
                        if ((current) >= 0) { // move to previous screen
                            viewPager.setCurrentItem(current, true)
                        }
                    }

                }
            }
            // The page must be added to the container here because inflation did not attach it.
            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            // Page count follows the layouts array, so adding a layout there adds a page and a
            // dot.
            return layouts.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            // Removes the page view that instantiateItem added, since obj is that same view.
            container.removeView(view)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {
        super.onBackPressed()

            // super.onBackPressed runs first, then the activity's intent is replaced with one for
            // HomeActivity and started, so back leads to the home screen.
            setIntent(Intent(this, HomeActivity::class.java))
            startActivity(getIntent())
            // Slides the new screen in from the left and the old one out to the right.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

    }

}
