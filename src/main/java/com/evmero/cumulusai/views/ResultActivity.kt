/*
 * Shows the quiz outcome read from the QuizActivity.correct and QuizActivity.wrong counters,
 * resets both to zero, and offers buttons to start QuizActivity again or go to HomeActivity; the
 * final score is the correct count. For example, correct 7 and wrong 3 show "Correct answers: 7",
 * "Wrong Answers: 3" and "Final Score: 7".
 */
package com.evmero.cumulusai.views

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evmero.cumulusai.R

class ResultActivity : AppCompatActivity() {
    var tv:TextView? = null
    var tv2:TextView? = null
    var tv3:TextView? = null
    var btnRestart:Button? = null
    var btnBacktoHome:Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        tv= findViewById(R.id.tvres)
        tv2= findViewById(R.id.tvres2)
        tv3= findViewById(R.id.tvres3)
        btnRestart= findViewById(R.id.btnRestart)
        btnBacktoHome= findViewById(R.id.btnBacktoHome)

        val stringBuffer1 = StringBuffer()
        // trimIndent strips the indentation and the blank first and last lines, leaving the label
        // and count followed by one newline.
        stringBuffer1.append("""
    Correct answers: ${QuizActivity.correct}
    
    """.trimIndent())
        val stringBuffer2 = StringBuffer()
        stringBuffer2.append("""
    Wrong Answers: ${QuizActivity.wrong}
    
    """.trimIndent())
        val stringBuffer3 = StringBuffer()
        stringBuffer3.append("""
    Final Score: ${QuizActivity.correct}
    
    """.trimIndent())
        tv!!.text = stringBuffer1
        tv2!!.text = stringBuffer2
        tv3!!.text = stringBuffer3

        // Clearing the value. A recreated screen reads zeros here, but its result views keep their
        // text (freezesText in the layout).
        QuizActivity.correct = 0
        QuizActivity.wrong =0

        // This screen is not finished, so it stays beneath the started activity.
        btnRestart!!.setOnClickListener{
            startActivity(Intent(this, QuizActivity::class.java))
        }

        btnBacktoHome!!.setOnClickListener{
            startActivity(Intent(this, HomeActivity::class.java))
        }


    }
}
