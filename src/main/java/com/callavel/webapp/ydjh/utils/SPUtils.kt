/*
 * Each call reopens the same private preferences file, and every write uses apply, which returns
 * before the change reaches disk.
 */
package com.callavel.webapp.ydjh.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The page's key-value cache, kept in one SharedPreferences file.
 */
object SPUtils {
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("appcache", Context.MODE_PRIVATE)

    fun putApply(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    /** "" when the key is absent. */
    fun getString(context: Context, key: String): String? = prefs(context).getString(key, "")

    fun remove(context: Context, key: String) = prefs(context).edit().remove(key).apply()

    fun clear(context: Context) = prefs(context).edit().clear().apply()

    /**
     * The key set present at the time of the call, which is empty after clear.
     */
    fun getAllKeys(context: Context): Set<String> = prefs(context).all.keys
}
