/*
 * Shows news headlines in a vertical list: onCreate builds a Retrofit client for
 * ApiClient.BASE_URL with Gson parsing, requests top headlines asynchronously and, once the reply
 * arrives, attaches a NewsAdapter over its articles.
 */
package com.evmero.cumulusai.views

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.NewsAdapter
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.NewsResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Accepts a Callback of NewsResponse for a Call of any element type T.
 */
fun <T> Call<T>.enqueue(callback: Callback<NewsResponse>) {

}

class NewsActivity : AppCompatActivity() {
    private lateinit var recyclerViewNews: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        recyclerViewNews = findViewById(R.id.recyclerViewNews)
        recyclerViewNews.layoutManager = LinearLayoutManager(this)

        // Callbacks are delivered through the main-thread executor, so onResponse can set the
        // RecyclerView adapter directly.
        val apiInterface = Retrofit.Builder().baseUrl(ApiClient.BASE_URL).callbackExecutor(ContextCompat.getMainExecutor(this))
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface::class.java)
        apiInterface.getTopHeadlines("top-headlines?country=us").enqueue(object : Callback<NewsResponse> {
            override fun onResponse(call: Call<NewsResponse>, response: Response<NewsResponse>) {
                // Retrofit also calls onResponse for HTTP error codes; then body() is null and the
                // list gets an adapter over an empty list instead.
                recyclerViewNews.adapter = NewsAdapter(this@NewsActivity, response.body()?.articles ?: listOf())
            }

            override fun onFailure(call: Call<NewsResponse>, t: Throwable) {
                // Network or parsing failures are only printed, leaving the list without an
                // adapter.
                t.printStackTrace()
            }
        })
    }
}
