/*
 * Runs a swipeable onboarding tutorial whose pages come from the layouts array, with one inflated
 * page and one row dot per entry. The pager adapter builds each page and loads its picture with
 * Glide, while the page-change listener keeps the button labels, the visibility of the previous
 * and Skip buttons, and the active dot in step with the current page, whether the user swipes or a
 * button moves the pager. Next advances one page and, past the last page, does the same as Skip:
 * it passes false to setFirstTimeLaunch, opens the permissions activity and finishes. Back instead
 * sends the user to the home screen.
 */
package com.evmero.cumulusai.views

import android.content.Context
import android.content.Intent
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
import com.evmero.cumulusai.utility.PrefManager
import com.evmero.cumulusai.utility.Utility

class TutorialsActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var dotsImageView: Array<ImageView>
    private lateinit var dotsLayout: LinearLayout
    private lateinit var btnGotit: Button
    private lateinit var previousBtn: Button
    private lateinit var btnSkip: TextView
    /**
     * Page order comes from this array; the adapter count, the number of dots and the last-page
     * checks all read its size.
     */
    private lateinit var layouts: IntArray
    private lateinit var prefManager: PrefManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PrefManager(this)

        setContentView(R.layout.activity_tutorials)

        val window = window
        // Let the window draw the status bar background
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Set the status bar background color to black
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)

        // Set the appearance of icons in the status bar (light or dark)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        Utility.statusBarColor(this)

        viewPager = findViewById<ViewPager>(R.id.view_pager)
        dotsLayout = findViewById<LinearLayout>(R.id.layoutDots)
        btnGotit = findViewById<Button>(R.id.gotitBtn)
        previousBtn = findViewById<Button>(R.id.previousBtn)
        btnSkip = findViewById<TextView>(R.id.skipBtn)


        // layouts of all welcome sliders
        layouts = intArrayOf(
            R.layout.tutorial1,
            R.layout.tutorial2,
            R.layout.tutorial3,
            R.layout.tutorial4
        )

        // adding bottom dots
        addBottomDots()

        val myViewPagerAdapter = MyViewPagerAdapter()
        viewPager.adapter = myViewPagerAdapter
        // With four pages the limit of 4 covers the farthest neighbour (3 pages away), so every
        // page stays instantiated and destroyItem is not reached by normal swiping.
        viewPager.offscreenPageLimit = layouts.size

        // onPageSelected fires both for swipes and for setCurrentItem calls from the buttons, so
        // the UI state is updated in one place.
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener)


        btnSkip.setOnClickListener {
            launchHomeScreen()
        }

        btnGotit.setOnClickListener {
            handleGotitButtonClick()
        }

        // Handle clicks on the "previousBtn" button
        previousBtn.setOnClickListener {
            handlePreviousButtonClick()
        }

    }

    /**
     * Offsets the current page index without bounds checks; on page 2, getItem(1) is 3 and
     * getItem(-1) is 1, and callers check the range.
     */
    private fun getItem(i: Int): Int {
        return viewPager.currentItem + i
    }

    /**
     * Must run after layouts is set, since it sizes the dot array from it; removeAllViews keeps a
     * repeat call from adding a second row of dots.
     */
    private fun addBottomDots() {
        // There is one dot per layout. Dot 0 is indexed below, so layouts must not be empty.
        dotsImageView = Array(layouts.size) { ImageView(this) }

        dotsLayout.removeAllViews()
        for (i in layouts.indices) {
            dotsImageView[i].setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.nonactive_dot
                )
            )

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so the gap between two dots is 16 raw pixels and its size
            // on screen varies with density.
            lp.setMargins(8, 0, 8, 0)
            dotsLayout.addView(dotsImageView[i], lp)
        }

        // The pager starts on page 0 and onPageSelected does not run for that first page, so dot 0
        // is marked active here by hand.
        dotsImageView[0].setImageDrawable(
            ContextCompat.getDrawable(
                applicationContext,
                R.drawable.active_dot
            )
        )


    }

    //  viewpager change listener

    private val viewPagerPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {

        }

        // With four layouts, position 3 shows Done and hides Skip, while position 0 hides the
        // previous button; all dots are reset first so exactly one ends up active.
        override fun onPageSelected(position: Int) {
            // Set the text for "gotitBtn" button
            btnGotit.text = if (position == layouts.size - 1) "Done" else "Next"

            // Set the visibility of the "previousBtn" button
            previousBtn.visibility = if (position == 0) View.GONE else View.VISIBLE

            // Set the visibility of the "skipBtn" button
            btnSkip.visibility = if (position == layouts.size - 1) View.INVISIBLE else View.VISIBLE
            for (i in layouts.indices) {
                // Set the default drawable for all dots
                dotsImageView[i].setImageDrawable(
                    ContextCompat.getDrawable(applicationContext, R.drawable.nonactive_dot)
                )
            }
            // Set the active drawable for the current dot
            dotsImageView[position].setImageDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.active_dot)
            )

        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    inner class MyViewPagerAdapter : PagerAdapter() {

        /**
         * The page is inflated unattached and added to the container by hand, and the view itself
         * is returned as the key that isViewFromObject compares.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater =
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater.inflate(layouts[position], container, false)

            val tutorialImage = view.findViewById<ImageView>(R.id.tutorialImage)

            // Positions 0 to 3 each get their own picture; any other position falls back to the
            // first one.
            val imageId = when (position) {
                0 -> R.drawable.tutorial1
                1 -> R.drawable.tutorial2
                2 -> R.drawable.tutorial3
                3 -> R.drawable.tutorial4
                else -> R.drawable.tutorial1
            }
            try {
                Glide.with(this@TutorialsActivity).load(imageId).into(tutorialImage)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            return layouts.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
        }
    }

    /**
     * finish() takes the tutorial off the back stack, so Back from the next screen does not return
     * here.
     */
    private fun launchHomeScreen() {
        prefManager.setFirstTimeLaunch(false)
        startActivity(Intent(this, DeviceSettingsPermissionsActivity1::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    // Function to handle the "gotitBtn" button click
    private fun handleGotitButtonClick() {
        val nextItemIndex = getItem(1)
        // On the last page (index 3 of 4) the next index is 4, which ends the tutorial; from index
        // 2 it is 3, so the label turns to Done and Skip is hidden.
        if (nextItemIndex >= layouts.size) {
            // User is on the last slide, finish the activity
            launchHomeScreen()
        } else {
            // User is not on the last slide, switch to the next slide
            viewPager.setCurrentItem(nextItemIndex, true)
            if (nextItemIndex == layouts.size - 1) {
                // Update the button text for the last slide
                btnGotit.text = "Done"
                btnSkip.visibility = View.INVISIBLE
            } else {
                // Update the button text for other slides
                btnGotit.text = "Next"
            }
        }
    }

    // Function to handle the "previousBtn" button click
    private fun handlePreviousButtonClick() {
        val previousItemIndex = getItem(-1)
        // On the first page the index is -1 and the click does nothing.
        if (previousItemIndex >= 0) {
            // Switch to the previous slide
            viewPager.setCurrentItem(previousItemIndex, true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * super.onBackPressed() closes this activity and the HOME intent then brings up the launcher;
     * setFirstTimeLaunch is not called on this path.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
