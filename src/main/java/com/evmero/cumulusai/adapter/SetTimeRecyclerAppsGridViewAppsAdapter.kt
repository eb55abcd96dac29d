/*
 * A RecyclerView adapter that shows a grid of apps from a list of package-name strings. Each cell
 * gets the app's icon, loaded by Glide with rounded corners, and the app's label. Spaces are
 * stripped from each string before the PackageManager lookup. Each position is its own view type
 * and its own item id.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evmero.cumulusai.R

class SetTimeRecyclerAppsGridViewAppsAdapter(
    private val appsList: List<String>,
    private val context: Context
) : RecyclerView.Adapter<SetTimeRecyclerAppsGridViewAppsAdapter.MyViewHolder>() {
    var sharedPreferences: SharedPreferences =
        context.getSharedPreferences("pref", Context.MODE_PRIVATE)
    var editor: SharedPreferences.Editor = sharedPreferences.edit()

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var appIcon: ImageView
        var appNameTxt: TextView

        init {
            appIcon = view.findViewById(R.id.appIcon)
            appNameTxt = view.findViewById(R.id.appNameTxt)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.apps_list_item_new, parent, false)
        return MyViewHolder(view)
    }

    /**
     * Shared by all binds and overwritten on each one, so it only ever holds the icon bound most
     * recently.
     */
    private var icon: Drawable? = null

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // If the package is not installed, the lookup throws NameNotFoundException and the holder
        // keeps whatever icon and name it showed before.
        try {
            // Spaces are removed first, so "com.example .app" is looked up as "com.example.app".
            icon = context.packageManager.getApplicationIcon(
                appsList[position].replace(
                    " ",
                    ""
                )
            )
            Glide.with(holder.itemView.context)
                .load(icon)
                .apply(RequestOptions().transform(RoundedCorners(62)))
                .into(holder.appIcon)
            holder.appNameTxt.text =
                getApplicationName(
                    context,
                    appsList[position].replace(" ", "")
                )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return appsList.size
    }

    /**
     * Resolves the label through the application context's PackageManager and turns it into a
     * String.
     */
    fun getApplicationName(context: Context, packageName: String?): String {
        var packageManager: PackageManager? = null
        val applicationInfo: ApplicationInfo? = try {
            packageManager = context.applicationContext
                .packageManager
            packageManager.getApplicationInfo(packageName!!, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return (if (packageManager != null) packageManager.getApplicationLabel(
            applicationInfo!!
        ) else null).toString()
    }

    /**
     * Ids equal positions, so an item's id changes if the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Since each position is its own type, RecyclerView's pool never reuses a holder for another
     * position; onCreateViewHolder ignores the type and inflates one layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
