/*
 * Binds a list of UserNotificationDataModel records into rows that show each record's title,
 * description and time text exactly as stored. Rows are inflated from notification_list_item, and
 * the holder caches their views. The adapter also opens the private "pref" shared preferences with
 * an editor when it is constructed.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evmero.cumulusai.R
import com.evmero.cumulusai.database.UserNotificationDataModel

class NotificationAdapter(
    private val context: Context,
    private val notificationsList: List<UserNotificationDataModel>
) :
    RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {
    private var icon: Drawable? = null
    /**
     * Opened once per adapter instance in private mode, so only this app can read it.
     */
    var sharedPreferences: SharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var editor: SharedPreferences.Editor = sharedPreferences.edit()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.notification_list_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        try {
            // The list is indexed by adapter position, so row order matches the list order given
            // at construction.
            val notificationItem = notificationsList[position]

            holder.notificationTitle.text = notificationItem.notificationTitle
            holder.notificationDesc.text = notificationItem.notificationDesc
            holder.notificationTime.text = notificationItem.notificationTime

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return notificationsList.size
    }

    /**
     * Finds the four row views once per inflated layout, so binding only assigns values.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var titleIcon: ImageView = view.findViewById(R.id.titleIcon)
        var notificationTitle: TextView = view.findViewById(R.id.notificationTitle)
        var notificationTime: TextView = view.findViewById(R.id.notificationTime)
        var notificationDesc: TextView = view.findViewById(R.id.notificationDesc)
    }

    /**
     * The id is the row position, so it identifies a place in the list and not a particular
     * notification record.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }
}
