/*
 * Wraps one private SharedPreferences file, named by a string resource, behind a shared instance
 * from getInstance. It stores a notification token, a cache version, two on/off settings kept as
 * strings and a timestamp for each video ad type. Every save goes through commit, so each write
 * finishes before the method returns.
 */
package com.telnodex.common

import android.content.Context
import android.content.SharedPreferences
import com.telnodex.R

class UserConfig(context: Context) {
    companion object {
        @Volatile
        private var instance: UserConfig? = null

        /**
         * Double-checked locking: the volatile field is first read without the lock, and only the
         * first caller builds an instance, so contexts passed by later callers are ignored.
         */
        fun getInstance(ctx: Context) =
            instance ?: synchronized(UserConfig::class.java) { instance ?: UserConfig(ctx).also { instance = it } }
    }

    var sharedPref: SharedPreferences =
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    fun saveToken(token: String?) {
        val editor = sharedPref.edit()
        editor.putString("NOTIFICATION_TOKEN", token)
        editor.commit()
    }
    fun saveCachekeyInLocal(value: String) {
        val editor = sharedPref.edit()
        editor.putString("cache_version", value)
        editor.commit()
    }
    /**
     * A missing key and a null value both come back as an empty string, so callers never get null.
     */
    fun getCacheVersion():String {
        val temp = sharedPref.getString("cache_version", "")
        if (temp != null && temp != "") {
            return temp
        } else {
            return ""
        }
    }

    fun saveSettings(value: String) {
        val editor = sharedPref.edit()
        editor.putString("NOTIFICATION_SETTINGS", value)
        editor.commit()
    }

    fun getSettings(): Boolean {
        // Any value except the exact string "0", including a missing key, counts as enabled, and
        // getIsImagesEnabled uses the same rule.
        return sharedPref.getString("NOTIFICATION_SETTINGS", "") != "0"
    }
    fun getIsImagesEnabled(): Boolean {
        return sharedPref.getString("IMAGE_VIDEO_SETTINGS", "") != "0"
    }
    fun saveImageVideoSetting(value: String) {
        val editor = sharedPref.edit()
        editor.putString("IMAGE_VIDEO_SETTINGS", value)
        editor.commit()
    }

    fun saveTimeForVideoAdType(type: String,time:Long) {
        val editor = sharedPref.edit()
        // Each ad type gets its own key, so type "x" is stored under VIDEO_AD_TYPE_x, and a type
        // never saved reads back as 0.
        editor.putLong("VIDEO_AD_TYPE_" + type, time)
        editor.commit()
    }

    fun getTimeForVideoAdType(type:String): Long {

        return sharedPref.getLong("VIDEO_AD_TYPE_" + type, 0)
    }

    fun getToken(): String? {
        return sharedPref.getString("NOTIFICATION_TOKEN", "")
    }




}
