/*
 * Follows the launch route. The launcher starts the splash, whose delayed step sends a first
 * launch to the tutorials and every later launch straight to Home. The splash's delay is run out
 * by idling the main looper for five seconds.
 */
package com.evmero.cumulusai

import com.evmero.cumulusai.views.GetStartedScreenActivity
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.LauncherActivity
import com.evmero.cumulusai.views.SplashActivity
import com.evmero.cumulusai.views.TutorialsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class LaunchTest : AppTest() {
    private fun next(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    private fun splashGoesTo(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the splash's delayed routing within five seconds of looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        return next(splash)
    }

    @Test
    fun aSplashLeftAndResumedRoutesOnce() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Pausing and resuming must not schedule a second route: after idling there is one start
        // and no more.
        splash.pause().resume()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(TutorialsActivity::class.java.name, next(splash.get()))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun firstLaunchGoesThroughSplashToTheTutorials() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(SplashActivity::class.java.name, next(launcher))
        assertEquals(TutorialsActivity::class.java.name, splashGoesTo())
        // Every later launch goes straight to Home.
        assertEquals(HomeActivity::class.java.name, next(Robolectric.buildActivity(LauncherActivity::class.java).setup().get()))
    }
}
