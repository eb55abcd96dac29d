/*
 * Shows a list of app package names as rows with each installed app's label and rounded icon, and
 * hides the row's views when the package is not installed. The package list and context are fixed
 * at construction, and the row count follows the list size. For each row, onBindViewHolder strips
 * spaces from the stored name and asks getApplicationName for the label. getApplicationName first
 * checks through isPackageInstalled that the package exists. For a non-empty label,
 * onBindViewHolder fetches the icon from the package manager and loads it through Glide.
 */
package com.evmero.cumulusai.adapter

import android.content.Context
import android.content.pm.PackageManager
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

class DetailScreenInnerAppsAdapter(
    private val packageNames: List<String>,
    private val context: Context
) : RecyclerView.Adapter<DetailScreenInnerAppsAdapter.AppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view)
    }

    /**
     * Uses getPackageInfo only for whether it throws: a successful lookup gives true, and
     * NameNotFoundException gives false.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Returns the package manager's label for an installed package and an empty string otherwise,
     * which onBindViewHolder reads as "not installed".
     */
    fun getApplicationName(context: Context, packageName: String?): String {
        try {
            val packageManager: PackageManager = context.applicationContext.packageManager
            return if (isPackageInstalled(packageName!!, packageManager)) {
                val applicationInfo =
                    packageManager.getApplicationInfo(packageName, 0)
                (if (packageManager != null) packageManager.getApplicationLabel(
                    applicationInfo
                ) else null).toString()
            } else {
                ""
            }
        } catch (e: Exception) {
            TODO("Not yet implemented")
        }
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        try {
            // Spaces are removed before lookup, so "com.example .app" is queried as
            // "com.example.app". The icon lookup below strips them the same way, so the label and
            // the icon come from the same package.
            val appName = getApplicationName(
                context,
                packageNames[position].replace(" ", "")
            )
            // An empty name means the package is missing, so the row hides both views rather than
            // showing a blank label; a row reused for an installed app shows them again.
            if (appName.isNotEmpty()) {
                holder.appName.visibility = View.VISIBLE
                holder.appIcon.visibility = View.VISIBLE
                holder.appName.text = appName
                // Can throw NameNotFoundException if the package is gone by now. The stack trace
                // is then printed, and the row keeps the label already set.
                val icon = context.packageManager.getApplicationIcon(
                    packageNames[position].replace(
                        " ",
                        ""
                    )
                )
                // Glide loads the Drawable into the row's ImageView with its corners rounded by a
                // radius of 62 pixels.
                Glide.with(holder.itemView.context).load(icon)
                    .apply(RequestOptions().transform(RoundedCorners(62))).into(holder.appIcon)
            } else {
                holder.appName.visibility = View.GONE
                holder.appIcon.visibility = View.GONE
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }


    override fun getItemCount(): Int {
        return packageNames.size
    }

    /**
     * Looks up the icon and label views once per inflated row, so rebinding does not search the
     * layout again.
     */
    class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appIcon: ImageView = view.findViewById(R.id.appIcon)
        val appName: TextView = view.findViewById(R.id.appName)
    }
}
