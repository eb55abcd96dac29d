/*
 * Shows a read-only list of activity names, one TextView per row, with no selection, click
 * handling or stored state involved in binding.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.evmero.cumulusai.R

class SelectActivitiesDetailScreenAdapter(
    private val activitiesList: List<String>,
    private val context: Context
) :
    RecyclerView.Adapter<SelectActivitiesDetailScreenAdapter.MyViewHolder>() {

    class MyViewHolder(view: View) : ViewHolder(view) {
        var activityNameTxt: TextView = view.findViewById(R.id.activityNameTxt)
    }

    var sharedPreferences: SharedPreferences =
        context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var editor: SharedPreferences.Editor = sharedPreferences.edit()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.select_activities_details_screen_list_row, parent, false)

        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return activitiesList.size
    }

    /**
     * Binds by position only; the list is used as given and never changed here.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.activityNameTxt.text = activitiesList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so RecyclerView never reuses a holder across different
     * rows.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


}
