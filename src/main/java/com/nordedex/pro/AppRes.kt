package com.nordedex.pro

import android.content.Context
import android.content.res.Resources

/** Strings for code outside the UI, resolved in the language of the last attached context. */
object AppRes {
    @Volatile
    private var resources: Resources? = null

    fun attach(context: Context) {
        resources = context.resources
    }

    fun str(id: Int, vararg args: Any): String =
        resources?.getString(id, *args) ?: ""
}
