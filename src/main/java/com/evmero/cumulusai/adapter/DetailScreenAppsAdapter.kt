/*
 * Shows a list of pages, each holding a nested RecyclerView that lays out that page's strings in a
 * four-column grid through DetailScreenInnerAppsAdapter.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R

class DetailScreenAppsAdapter(
    private val pages: List<List<String>>,
    private val context: Context
) : RecyclerView.Adapter<DetailScreenAppsAdapter.PageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.page_layout, parent, false)
        return PageViewHolder(view)
    }

    class PageViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // A new inner adapter and grid manager are set on every bind, so a reused page holder
        // shows the strings of its new position.
        holder.recyclerView.adapter = DetailScreenInnerAppsAdapter(pages[position], context)
        holder.recyclerView.layoutManager = GridLayoutManager(holder.recyclerView.context, 4)
    }

    override fun getItemCount() = pages.size
}
