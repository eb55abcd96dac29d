/*
 * Immutable pair holding a display name and its Android Drawable icon.
 */
package com.evmero.cumulusai.retrofit.model

import android.graphics.drawable.Drawable

data class AppNameAndIcon(val name: String, val icon: Drawable)
