/*
 * Records whether a video ad was already played for a feed item by building a new FeedAdDb on each
 * call. getInstance stores the application context and returns the object itself. initialize or
 * getInstance must run before the record methods, which otherwise pass a null context.
 */
package com.telnodex.common

import android.content.Context
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.FeedAdDb

object AdHelper {

    private var instance: AdHelper? = null
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Each call replaces the stored context with the latest caller's application context.
     */
    fun getInstance(context: Context): AdHelper {
        appContext = context.applicationContext
        if (instance == null) {
            synchronized(AdHelper::class.java) {
                if (instance == null) {
                    instance = AdHelper
                }
            }
        }
        return instance!!
    }

    fun isAdPlayedForThisPost(itemId:String): Boolean {
        return FeedAdDb(appContext, DatabaseHelper.getDBInstance(appContext)).isNotExpiredAd(itemId)
    }

    fun saveAdPlayedForThisPost(itemId:String){
        FeedAdDb(appContext, DatabaseHelper.getDBInstance(appContext)).insertOrUpdateFeed(itemId)
    }
}
