/*
 * Saves and reads a playback position for each item through VideoFeed, which is backed by
 * DatabaseHelper's database instance. The application context must be stored by initialize or
 * getInstance before saveLastPos or getLastPos runs.
 */
package com.telnodex.common

import android.content.Context
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.VideoFeed

object VideoFeedHelper {
    private var appContext:Context? = null
    private var instance:VideoFeedHelper? = null
    fun initialize(context:Context) {
        this.appContext = context.applicationContext
    }
    fun getInstance(context:Context):VideoFeedHelper {
        this.appContext = context.applicationContext
        if (VideoFeedHelper.instance == null) {
            synchronized(AdHelper::class.java){
                if(VideoFeedHelper.instance == null){
                    VideoFeedHelper.instance = this
                }
            }
        }
        return VideoFeedHelper.instance!!
    }
    fun saveLastPos (itemId:String,duration:Int) {
        // A new VideoFeed wrapper is built on every call, and nothing is cached in this object
        // between calls.
        VideoFeed(this.appContext, DatabaseHelper.getDBInstance(this.appContext)).saveCurrentPositionFor(itemId,duration)
    }
    fun getLastPos(itemId: String):Int {
        return VideoFeed(this.appContext,DatabaseHelper.getDBInstance(this.appContext)).getLastPositionFor(itemId)
    }

}
