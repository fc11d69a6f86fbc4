package com.telnodex.common

import com.google.firebase.messaging.FirebaseMessagingService
import com.telnodex.api.RetrofitClient
import java.io.IOException

/**
 * Gets the device's push token: stores it and sends it with the notifications setting, so the
 * server knows which device chose.
 */
class MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val config = UserConfig.getInstance(this)
        config.saveToken(token)
        try {
            RetrofitClient.getInstance().saveToken(token, if (config.getSettings()) "1" else "0").execute()
        } catch (e: IOException) {
            // Not sent now; the drawer's notifications switch sends the stored token again.
        }
    }
}
