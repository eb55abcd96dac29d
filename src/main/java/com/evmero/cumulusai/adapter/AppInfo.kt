/*
 * Carries one app's package name, label, icon number and selection flag through a Parcel, writing
 * and reading the four values in the same order so the object can travel in Intent extras.
 */
package com.evmero.cumulusai.adapter

import android.os.Parcel
import android.os.Parcelable

/**
 * One installed app as the app lists it. Gson stores it as JSON; the selection flag is read as
 * both selected and isSelected.
 */
class AppInfo() : Parcelable {
    var packageName: String? = null
    var appName: String? = null
    var icon: Int? = null
    var selected: Boolean = false
    /**
     * isSelected has no storage of its own and forwards to selected; the JvmName keeps its setter
     * from clashing with selected's own setSelected.
     */
    var isSelected: Boolean
        get() = selected
        @JvmName("setIsSelected")
        set(value) {
            selected = value
        }

    constructor(parcel: Parcel) : this() {
        packageName = parcel.readString()
        appName = parcel.readString()
        // Each read must match writeToParcel's order; the flag is one byte, where any nonzero
        // value means true.
        icon = parcel.readValue(Int::class.java.classLoader) as Int?
        selected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeString(appName)
        parcel.writeValue(icon)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AppInfo> {
        override fun createFromParcel(parcel: Parcel): AppInfo = AppInfo(parcel)
        override fun newArray(size: Int): Array<AppInfo?> = arrayOfNulls(size)
    }
}
