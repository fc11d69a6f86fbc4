package com.telnodex.Constants

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.widget.Toast
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnodex.R
import com.telnodex.activities.AppActivity
import com.telnodex.common.formatSecondsToTime
import com.telnodex.models.HomeSection
import com.telnodex.player.QWPlayer

/**
 * App-wide settings and shared state: list page size, the inline video player that plays now, the
 * ad timers, and the home sections and filters kept in the preference file.
 */
class Constants {
    companion object {
        const val DEFAULT_ITEM_LIMIT = "10"
        const val agent = "Telnodex-Android"

        /** The inline video player that played last, so the next one to start can pause it. */
        var videoPlayer: SimpleExoPlayer? = null
        var imagesEnabled = true
        var adAlreadyyBeingPlayed = false
        var isAppForegrounded = false
        var bottomSheetShown = false

        /** Uptime seconds at which the next type "1" and type "2" full screen ads are due. */
        var timeForAdOne = SystemClock.uptimeMillis() / 1000 + AppActivity.AD_ROUND
        var timeForAdTwo = SystemClock.uptimeMillis() / 1000 + AppActivity.AD_ROUND / 2

        val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory().setUserAgent(agent)

        fun setBottomSheetOpened(opened: Boolean) {
            bottomSheetShown = opened
        }

        /** A colour given as "#RRGGBB", or the text colour of a "dark" or "light" theme. */
        fun getColor(value: String?): Int {
            if (value != null && value.startsWith("#")) return Color.parseColor(value)
            return if (value == "dark") Color.WHITE else Color.BLACK
        }

        fun getBgColor(theme: String?): Int {
            return if (theme == "dark") Color.parseColor("#0D2B4E") else Color.WHITE
        }

        fun HandleUnhandledResponse(url: String, context: Context?, showMessage: Boolean) {
            Log.e("MEDIA", "Cannot play $url")
            if (showMessage && context != null) {
                Toast.makeText(context, "Cannot play this media", Toast.LENGTH_SHORT).show()
            }
        }

        fun isEmailValid(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /** The elapsed time, or with reverse the time left, as "m:ss"; reverse needs a duration. */
        fun getTimeString(position: Long, duration: Long, reverse: Boolean): String {
            val millis = if (reverse && duration > 0) duration - position else position
            return formatSecondsToTime(Math.max(millis, 0) / 1000)
        }

        /** Carries out a media key on the player; false when the key is not a media key. */
        fun handleMediaEvents(keyCode: Int, player: QWPlayer?): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> player?.resumeMedia()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> player?.pauseMedia()
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK ->
                    if (player?.isPlaying() == true) player.pauseMedia() else player?.resumeMedia()
                KeyEvent.KEYCODE_MEDIA_NEXT -> player?.skipToNext()
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> player?.skipToPrevious()
                KeyEvent.KEYCODE_MEDIA_STOP -> player?.stopMedia()
                else -> return false
            }
            return true
        }

        private fun prefs(context: Context?) =
            context!!.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        fun saveHomeSecionsInLocal(context: Context?, sections: ArrayList<HomeSection>) {
            prefs(context).edit().putString("HOME_SECTIONS", Gson().toJson(sections)).apply()
        }

        fun getHOmeSectionsFromLocal(context: Context?): ArrayList<HomeSection>? {
            val json = prefs(context).getString("HOME_SECTIONS", null) ?: return null
            return Gson().fromJson(json, object : TypeToken<ArrayList<HomeSection>>() {}.type)
        }

        fun removeHomeSectionsFromLocal(context: Context?) {
            prefs(context).edit().remove("HOME_SECTIONS").apply()
        }

        /** Saves the ids of the filter categories chosen in Latest. */
        fun saveInLocal(context: Context?, ids: ArrayList<String>) {
            prefs(context).edit().putString("SELECTED_FILTERS", ids.joinToString(",")).apply()
        }

        fun getFromLocal(context: Context?): ArrayList<String>? {
            val ids = prefs(context).getString("SELECTED_FILTERS", null) ?: return null
            return if (ids.isEmpty()) ArrayList() else ArrayList(ids.split(","))
        }
    }
}
