package com.telnodex.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Gets the player notification's delete intent: a dismissed notification stops playback.
 */
class NotificationEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra("com.telnodex.play.remove")) {
            context.startService(Intent(context, QWPlayer::class.java).setAction("QWPLAYER_ACTION_STOP"))
        }
    }
}
