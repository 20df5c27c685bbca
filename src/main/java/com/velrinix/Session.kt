/*
 * Wraps a private SharedPreferences file named after the app's package, storing every value as a
 * string. With a null context, preferences stay null: getValue returns an empty string and writes
 * do nothing.
 */
package com.velrinix

import android.content.Context
import android.content.SharedPreferences

class Session(context: Context?) {
    private val preferences: SharedPreferences?
    private val appID: String?
    init {
        @Suppress("DEPRECATION")
        appID = context?.packageManager?.getPackageInfo(context.packageName, 0)?.packageName
        preferences = context?.getSharedPreferences(appID, Context.MODE_PRIVATE)
    }
    fun getAll(): String {
        return preferences?.all.toString()
    }
    fun clearAll() {
        preferences?.edit()?.clear()?.apply()
    }
    fun clear(name: String) {
        preferences?.edit()?.remove(name)?.apply()
    }
    /**
     * setValue writes value.toString(), so a number stored as 5 reads back as the text 5; an
     * absent name yields default.toString().
     */
    fun getValue(name: String, default: Any = ""): String {
        return preferences?.getString(name, default.toString()) ?: ""
    }
    fun setValue(name: String, value: Any) {
        val editor = preferences?.edit()
        editor?.putString(name, value.toString())
        editor?.apply()
    }
}
