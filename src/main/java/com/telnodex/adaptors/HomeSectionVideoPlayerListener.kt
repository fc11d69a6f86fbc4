/*
 * Keeps one feed item holder's views in step with ExoPlayer events. When the player becomes ready,
 * the placeholder image gives way to the player view, and a progress tracker feeds the position to
 * the progress bar and the skip-ads control. Pausing or ending saves the resume position unless an
 * ad is playing, and an ad that ends calls the holder's close handler. The loading spinner follows
 * both the player's loading flag and the holder's showLoading switch.
 */
package com.telnodex.adaptors

import android.util.Log
import android.view.View

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.common.ProgressTracker
import com.telnodex.common.VideoFeedHelper

class HomeSectionVideoPlayerListener(
    private val holder: HomeSectionItemAdaptor.musicViewHolder,
    private val adaptor: HomeSectionItemAdaptor
):
    Player.Listener {
    /**
     * Reports the failing URL through the shared unhandled-response handler before the default
     * listener behaviour runs.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        Log.d("XXXXXXX",error.message.toString())
        Constants.HandleUnhandledResponse(holder.currentUrl,this.adaptor.context,false)
        super.onPlayerError(error)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        holder.isPlaying=isPlaying
        Log.d("XXXXXXX",isPlaying.toString())
        adaptor.setupPlayerButtonForVideo(holder)
        // Saves the resume position only for the post's own video, so an ad's position never
        // overwrites it; a missing player saves 0.
        if(!isPlaying && !holder.wasAdBeingPlayed) {
            VideoFeedHelper.getInstance(holder.conext).saveLastPos(
                holder.currentUrl,
                holder.playerView?.player?.currentPosition?.toInt() ?: 0
            )
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        Log.d("XXXXXXX","done")
        if(state == Player.STATE_READY){
            holder.playerReady=true
            holder.imageView?.visibility=View.GONE
            holder.playerView?.visibility=View.VISIBLE
            holder.btnVideoIcon?.setImageResource(R.drawable.video_expand)
            updateProgress(holder)
            // A fresh tracker replaces the previous one each time the player reaches READY, and it
            // refreshes the progress bar on every position tick.
            holder.progressTracker?.purgeHandler()
            holder.progressTracker= ProgressTracker(
                holder.player as Player,
                object : ProgressTracker.PositionListener {
                    override fun progress(position: Long) {
                        updateProgress(holder)
                    }
                })
        }
        if(state == Player.STATE_ENDED){
            holder.showLoading=false
            holder.player?.pause()
            // Rewinds and stores position 0 so the next view replays from the start.
            holder.player?.seekTo(0)
            holder.btnVideoIconContainer?.visibility=View.GONE
            if(!holder.wasAdBeingPlayed) {
                VideoFeedHelper.getInstance(holder.conext).saveLastPos(holder.currentUrl, 0)
            }
            // An ad that played to its end counts as skipped: it is recorded and the post's video
            // starts.
            if(holder.wasAdBeingPlayed) holder.onCloseTapped()
        }

        super.onPlaybackStateChanged(state)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        // The spinner shows only when the player is loading and the holder allows it; ending
        // playback clears showLoading, which keeps it hidden.
        if(isLoading && holder.showLoading){
            holder.progressView?.visibility=View.VISIBLE
        }else{
            holder.progressView?.visibility=View.GONE
        }
    }

    private fun updateProgress(holder: HomeSectionItemAdaptor.musicViewHolder) {
        val player = holder.player
        val duration = player?.duration ?: 0
        val position = player?.currentPosition ?: 0
        // Gives the percent played, for example position 30000 ms of duration 120000 ms gives
        // 30000*100/120000 = 25; multiplying first keeps precision in Long arithmetic.
        val progress = (position * 100 / duration).toInt()
        Log.d("PROGRESSS",progress.toString())
        holder.videoProgress?.progress=progress
        holder.skipAdsButtons?.skipSecondsInterval(position.toDouble())
    }
}
