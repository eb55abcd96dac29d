/*
 * Lists recommended apps in a RecyclerView by name and icon; Glide loads each icon from its
 * appIcon string, and a tap hands appUrl to Utility.openWebsite.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evmero.cumulusai.R
import com.evmero.cumulusai.retrofit.model.RecommendUsData
import com.evmero.cumulusai.utility.Utility

class RecommendUsAdapter(
    private val recommendList: ArrayList<RecommendUsData>,
    private val context: Context
) :
    RecyclerView.Adapter<RecommendUsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.recommend_us_list_item_new, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = recommendList[position]
        holder.appTitleTxt.text = item.appName
        // Glide loads the image in the background and sets it on the row's ImageView, with the
        // request tied to the context given to the adapter.
        Glide.with(context).load(item.appIcon).into(holder.appIconImg)
        // appUrl is the app's store page as the server gives it.
        holder.itemView.setOnClickListener { Utility.openWebsite(item.appUrl.toString(), context) }
    }

    override fun getItemCount(): Int {
        return recommendList.size
    }

    /**
     * Holds the icon and title views, found once for each inflated row.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var appIconImg: ImageView = view.findViewById(R.id.appIconImg)
        var appTitleTxt: TextView = view.findViewById(R.id.appTitleTxt)
    }
}
