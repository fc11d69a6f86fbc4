package com.telnodex.player

import com.telnodex.models.Item

/**
 * Receives QWPlayer's events for the active item.
 */
interface PlayerStateListner {
    fun onPlayStop(item: Item)
    fun onPlayStart(item: Item)
    fun onPlayPause(item: Item)
    fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String)
    fun onPlayPreparing(item: Item) {}
}
