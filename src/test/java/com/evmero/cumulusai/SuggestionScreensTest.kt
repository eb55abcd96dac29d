/*
 * Robolectric tests of the news, web page, quiz and result screens, driven through their views.
 * Each test builds one activity and acts on it. It then reads the intent that activity started
 * from its shadow and, where the next screen matters, builds that screen from the same intent, so
 * screens are chained by hand rather than launched. The news test checks the article list and the
 * page a row opens. The page test checks only that a late callback on a destroyed screen does not
 * throw. The quiz test carries a score through a recreated result screen.
 */
package com.evmero.cumulusai

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.NewsActivity
import com.evmero.cumulusai.views.QuizActivity
import com.evmero.cumulusai.views.ResultActivity
import com.evmero.cumulusai.views.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SuggestionScreensTest : AppTest() {
    @Test
    fun newsListsTheArticlesAndOneOpensItsPage() {
        val news = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val list = news.findViewById<RecyclerView>(R.id.recyclerViewNews)
        // The rows may not be laid out right after setup, so this waits for a first child before
        // reading the list.
        waitUntil { list.childCount > 0 }
        // itemCount counts every article the adapter holds, unlike childCount, which counts only
        // the rows laid out.
        assertEquals(6, list.adapter!!.itemCount)
        // Child 1 is the second laid-out row, which is the second article only while the list sits
        // at its top.
        val row = list.getChildAt(1)
        assertEquals("A short walk after lunch helps focus", row.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("Stand-in Health", row.findViewById<TextView>(R.id.DispName).text.toString())
        row.performClick()
        // Robolectric does not start the next screen; it records the intent, and this call takes
        // it from the shadow's queue.
        val intent = shadowOf(news).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The page loads the address that the clicked row put into the intent.
        assertEquals("https://news.example/health/walk-after-lunch", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("A short walk after lunch helps focus", page.findViewById<TextView>(R.id.titleTxt).text.toString())
    }

    @Test
    fun aPageStartAfterThePageIsClosedIsIgnored() {
        // Built directly with the "weburl" extra, without going through the news list.
        val intent = Intent(context, WebViewActivity::class.java).putExtra("weburl", "https://news.example/a")
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        val web = controller.get().findViewById<WebView>(R.id.webView)
        // The WebView is kept past destroy so its client can still be called below; the test has
        // no assertion and passes as long as that call throws nothing.
        controller.pause().stop().destroy()
        // A redirect that arrives after the screen closed.
        shadowOf(web).webViewClient.onPageStarted(web, "https://news.example/b", null)
    }

    @Test
    fun quizWithTwoRightAndOneWrongShowsTwoAndOne() {
        val quiz = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        // The next button: a click counts the chosen answer, if there is one.
        val next = quiz.findViewById<View>(R.id.button3)
        next.performClick() // nothing chosen: nothing counted
        for (answer in listOf(R.id.radioButton2, R.id.radioButton3, R.id.radioButton)) {
            // No result screen may start before the third counted answer; the first pass also
            // checks that the empty click above started nothing.
            assertNull(shadowOf(quiz).nextStartedActivity)
            quiz.findViewById<RadioButton>(answer).performClick()
            next.performClick()
        }
        // The third counted answer ends the quiz with the result screen.
        val intent = shadowOf(quiz).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        // A rotation recreates the result screen; the score stays.
        val result = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().recreate().get()
        // trim drops any spaces around the count in the label.
        assertEquals("Correct answers: 2", result.findViewById<TextView>(R.id.tvres).text.toString().trim())
        assertEquals("Wrong Answers: 1", result.findViewById<TextView>(R.id.tvres2).text.toString().trim())
        result.findViewById<View>(R.id.btnRestart).performClick()
        assertEquals(QuizActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
        // Each nextStartedActivity call takes the intent it returns off the queue, so the read
        // below sees only the Home intent from this click.
        result.findViewById<View>(R.id.btnBacktoHome).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
    }
}
