/*
 * Runs a quiz from three string arrays looked up by name: the questions, four options per question
 * in order, and one answer text per question. showQuestion fills the question and its four radio
 * buttons from index. Next scores the checked option by comparing its label with the answer. After
 * the last question, or on Quit, ResultActivity opens with the totals left in the companion's
 * correct and wrong.
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evmero.cumulusai.R

class QuizActivity : AppCompatActivity() {
    private lateinit var tvque: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioButtons: List<RadioButton>
    private lateinit var questions: Array<String>
    private lateinit var options: Array<String>
    private lateinit var answers: Array<String>
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        tvque = findViewById(R.id.tvque)
        radioGroup = findViewById(R.id.radioGroup)
        radioButtons = listOf(R.id.radioButton, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4)
            .map { findViewById<RadioButton>(it) }
        // res/values/quiz.xml is not in the fixed R.java, so its arrays are found by name.
        questions = quizArray("quiz_questions")
        options = quizArray("quiz_options")
        answers = quizArray("quiz_answers")
        // The totals live in the companion and are shared by every instance, so each start resets
        // them.
        correct = 0
        wrong = 0
        showQuestion()

        // Next: counts the checked answer, then shows the next question or, after the last, the result.
        findViewById<Button>(R.id.button3).setOnClickListener {
            val checked = radioGroup.checkedRadioButtonId
            // With nothing checked, the tap is ignored and no score changes.
            if (checked == -1) return@setOnClickListener
            // Scoring compares label text, so an option must equal its answer string exactly.
            if (findViewById<RadioButton>(checked).text.toString() == answers[index]) correct++ else wrong++
            index++
            if (index < questions.size) showQuestion() else showResult()
        }
        // Quit keeps only the answers counted so far; unanswered questions count as neither right
        // nor wrong.
        findViewById<Button>(R.id.buttonquit).setOnClickListener { showResult() }
    }

    private fun quizArray(name: String): Array<String> =
        resources.getStringArray(resources.getIdentifier(name, "array", packageName))

    private fun showQuestion() {
        tvque.text = questions[index]
        radioGroup.clearCheck()
        // The options for question i sit at 4i to 4i+3: question 2 uses entries 8 to 11.
        radioButtons.forEachIndexed { i, button -> button.text = options[index * 4 + i] }
    }

    private fun showResult() {
        startActivity(Intent(this, ResultActivity::class.java))
        finish()
    }

    /**
     * No extras go with the ResultActivity intent, so the totals stay in these fields after this
     * activity finishes.
     */
    companion object {
        var correct = 0
        var wrong = 0
    }
}
