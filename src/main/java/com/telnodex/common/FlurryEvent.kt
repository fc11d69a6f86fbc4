package com.telnodex.common

import android.content.Context
import com.flurry.android.FlurryAgent
import com.telnodex.R

/**
 * Screen and action events for Flurry analytics. The agent starts once, and only when the app's
 * flurry_api_key setting holds a key; until then the SDK drops the events.
 */
object FlurryEvent {
    private var started = false

    fun init(context: Context) {
        val key = context.getString(R.string.flurry_api_key)
        if (!started && key.isNotEmpty()) {
            FlurryAgent.Builder().build(context.applicationContext, key)
            started = true
        }
    }

    fun LogEvent(name: String) {
        FlurryAgent.logEvent(name)
    }

    fun LogEvent(name: String, value: String?) {
        FlurryAgent.logEvent(name, mapOf("value" to (value ?: "")))
    }
}
