package com.telnodex.api

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the web service.
 */
object RetrofitClient {
    /** Where the web service runs: this machine unless the runner or a test points elsewhere. */
    @JvmStatic
    var baseUrl = "http://127.0.0.1:8080/"
    private var api: Api? = null
    private var apiUrl = ""

    @get:JvmName("api")
    val instance: Api
        get() {
            if (api == null || apiUrl != baseUrl) {
                apiUrl = baseUrl
                // Answers reach the callbacks on the main thread, where they update the screens.
                api = Retrofit.Builder().baseUrl(baseUrl).callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
            }
            return api!!
        }

    @JvmStatic
    fun getInstance(): Api = instance
}
