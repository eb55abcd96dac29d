/*
 * Shows news articles in a RecyclerView, one news_list_row per article, and opens a tapped
 * article's url in WebViewActivity with its title as extras.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.retrofit.model.Article
import com.evmero.cumulusai.views.WebViewActivity

class NewsAdapter(
    private val context: Context,
    private val articles: List<Article>
) :
    RecyclerView.Adapter<NewsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.news_list_row, parent, false)
        return MyViewHolder(view)
    }

    /**
     * A null title, description or source leaves that text empty; the click listener is set again
     * on every bind, so a reused row opens the article it now shows.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val article = articles[position]
        holder.textTitle.text = article.title
        holder.textDesc.text = article.description
        holder.dispName.text = article.source?.name
        holder.itemView.setOnClickListener {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra("weburl", article.url).putExtra("title", article.title)
            )
        }
    }

    override fun getItemCount(): Int {
        return articles.size
    }

    /**
     * Finds the three text views once per inflated row, so later binds do not search the layout
     * again.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var textTitle: TextView = view.findViewById(R.id.textTitle)
        var textDesc: TextView = view.findViewById(R.id.textDesc)
        var dispName: TextView = view.findViewById(R.id.DispName)
    }
}
