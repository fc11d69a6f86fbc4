/*
 * Shows a post's carousel of media URLs in a RecyclerView, picking an image or a video slide
 * layout from each URL's extension. Each video holder owns an ExoPlayer; a tap runs
 * playPauseVideo, which may first play the post's ad, then binds a progressive or HLS source,
 * prepares it and hands the player to the parent holder and Constants.videoPlayer. Listener
 * callbacks set up in bindPlayer drive thumbnail and spinner visibility, progress, the saved
 * resume position, and the switch from ad to content when the ad ends or is closed. Holders
 * release their player when detached or recycled, and openFullSlideshow passes the list, position,
 * ad data and playback position to FullSlideshow.
 */
package com.telnodex.adaptors

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.AppActivity
import com.telnodex.activities.FullSlideshow
import com.telnodex.common.AdHelper
import com.telnodex.common.AdsListner
import com.telnodex.common.ProgressTracker
import com.telnodex.common.SkipAdsButtons
import com.telnodex.common.VideoFeedHelper
import com.telnodex.common.loadImageWithHeaders
import com.telnodex.models.Item
import com.telnodex.models.ItemAd

/**
 * Each slide's media is one string in carouselDataList, and its index is the adapter position.
 * parentHolder is told about the active player and has its cell background reset before any
 * playback or navigation.
 */
class ItemCarsoelAdaptor(val item: Item?,val itemAd: ItemAd, private val carouselDataList: ArrayList<String>, val context: Context, private var parentHolder: ItemAdaptor.musicViewHolder?) : RecyclerView.Adapter<ItemCarsoelAdaptor.CarouselItemViewHolder>() {

    

    /**
     * The image layout is inflated first and is replaced only for view type 1, so any other type
     * gets an image slide.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):CarouselItemViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.image_slide, parent, false)

        if (viewType == 1) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.video_slide, parent, false)
        }

        // If item is null, the holder's adsId becomes the string "null", and all ad-played checks
        // for that holder use that key.
        return CarouselItemViewHolder(view,context,item?.postAdsId.toString(), this)
    }

    override fun getItemViewType(position: Int): Int {
        // The match is case sensitive and checks only the suffix. For example, "clip.mp4" and
        // "live.m3u8" give 1, while "clip.MP4" or a URL with a query string after ".mp4" gives 0
        // and is shown as an image.
        if (carouselDataList[position].endsWith(".mp4") || carouselDataList[position].endsWith(".m3u8")) {
            return 1
        }

        return 0
    }

    fun newPlayer(): SimpleExoPlayer {
        return SimpleExoPlayer.Builder(context).build()
    }
    /**
     * This field is overwritten on every bind. Playback reads the holder's own copy, set just
     * below.
     */
    private var videoUrl = ""


    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {

       // Both branches tint the icon with the item's color in SRC_ATOP mode; BlendModeColorFilter
       // is only available from Android Q.
       if (holder.imageIcon != null) {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               holder.imageIcon?.setColorFilter(BlendModeColorFilter(Constants.getColor(item?.color), BlendMode.SRC_ATOP))
           } else {
               holder.imageIcon?.setColorFilter(Constants.getColor(item?.color), PorterDuff.Mode.SRC_ATOP)
           }
       }
        videoUrl = carouselDataList[position]
        // playPauseVideo and bindPlayer read this holder field, so it must be set before any tap
        // listener can fire.
        holder.videoUrl = videoUrl


        if (holder.itemViewType == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                holder.videoIcon?.setColorFilter(BlendModeColorFilter(Constants.getColor(item?.color), BlendMode.SRC_ATOP))
            } else {
                holder.videoIcon?.setColorFilter(Constants.getColor(item?.color), PorterDuff.Mode.SRC_ATOP)
            }


            // A tap on the video surface toggles playback. The button below does the same unless
            // the video is already playing, in which case it opens full screen.
            holder.playerView?.videoSurfaceView?.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    playPauseVideo(holder)
                }
            })

            holder.videoBtn?.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {

                    // While playing, the video is paused and its position is sent to the full
                    // slideshow so playback can continue there. The flag also tells the slideshow
                    // whether that position belongs to the ad.
                    if (holder.isPlaying()) {
                        holder.videoIcon?.setImageResource(R.drawable.ic_video_solid)
                        holder.player?.pause()
                        val currentPosition = (holder.playerView?.player as SimpleExoPlayer).currentPosition
                        openFullSlideShow(position,currentPosition, item?.postAdsId.toString(), itemAd, holder.wasAdsBeingPlayed)
                    }
                    else {
                        playPauseVideo(holder)
                    }
                }
            })

        } else {
            // Image slides open the full slideshow with no position, so no "duration" extra is
            // added.
            holder.imageView?.setOnClickListener {
                openFullSlideShow(position,null, item?.postAdsId.toString(), itemAd, holder.wasAdsBeingPlayed)
            }
        }


        // The thumbnail for an MP4 is the same URL with ".jpg". For example, "a/clip.mp4" becomes
        // "a/clip.jpg". Every ".mp4" in the string is replaced, and image URLs without one pass
        // through unchanged. HLS streams use the item's background image instead.
        var mainpath = carouselDataList[position].replace(".mp4",".jpg")
        if (carouselDataList[position].endsWith("m3u8")) {
            mainpath = item?.backgroundImage.toString()
        }



        holder.imageView?.loadImageWithHeaders(mainpath)


    }


    /**
     * The app's audio player is paused first. The holder is then either bound to a fresh player,
     * if it has never reached STATE_READY since its last release, or toggled between play and
     * pause.
     */
    fun playPauseVideo(holder: CarouselItemViewHolder) {
        parentHolder?.resetCellBackgroundColor()
        (context as AppActivity).player?.pauseMedia()
        if (!holder.playerReady) {

                // Pausing the globally tracked player stops any other slide's video before this
                // one loads.
                Constants.videoPlayer?.pause()
                var mediaItem = MediaItem.fromUri(holder.videoUrl)
                holder.wasAdsBeingPlayed = false
                holder.skipAdsButtons?.visibility = View.GONE
                // Play the post's ad first if it hasn't been shown yet
                if (itemAd.adUrl != null) {
                    // The ad replaces the content only when an ad URL exists and AdHelper has no
                    // record of it playing for this post id. The skip buttons are configured only
                    // when the item gives a skip interval.
                    if (!AdHelper.getInstance(context).isAdPlayedForThisPost(item?.postAdsId.toString())) {
                        mediaItem = MediaItem.fromUri(itemAd.adUrl!!)
                        holder.wasAdsBeingPlayed = true
                        holder.skipAdsButtons?.visibility = View.VISIBLE
                        if (item != null && item.postAdsSkip != null) {
                            val skipInterval = item.postAdsSkip.toDouble()
                            holder.skipAdsButtons?.setupData(skipInterval, holder)
                        }
                    }
                }
                // A player that an earlier tap already bound is let go first. The media source must
                // be set before prepare().
                holder.releasePlayer()
                holder.bindPlayer(mediaItem)

                // A failing prepare() is logged and swallowed, and the icon still switches to the
                // expand image.
                try {
                    holder.player?.prepare()
                } catch (e: Exception) {
                    Log.d("ERRORR", "OH YEAH TRY CATCH WORKING")
                    e.printStackTrace()
                }

                holder.videoIcon?.setImageResource(R.drawable.video_expand)
        } else {


            if (holder.isPlaying()) {
                holder.player?.pause()
                holder.videoIcon?.setImageResource(R.drawable.ic_video_solid)
            } else {
                Constants.videoPlayer?.pause()
                // If the ad has been recorded as played while this holder still holds the ad, the
                // player is released and the method calls itself. Because release set playerReady
                // to false, that call binds the content. The return stops the lines below from
                // calling play on the released, now null, player.
                if (holder.wasAdsBeingPlayed && holder.shouldResetPlayer()) {
                    holder.releasePlayer()
                    playPauseVideo(holder)
                    return
                }
                holder.player?.play()
                holder.videoIcon?.setImageResource(R.drawable.video_expand)
            }

        }

        // Other slides and the parent cell pause the player stored here, so it must point to the
        // one that was just bound or toggled.
        parentHolder?.player = holder.player

        Constants.videoPlayer = holder.player
    }


    /**
     * "duration" is added only when a position is known, so the receiver can tell a resumed video
     * apart from a plain open.
     */
    fun openFullSlideShow(position: Int, duration:Long?, itemId: String, itemAd: ItemAd, wasAdBeingPlayed:Boolean) {

        parentHolder?.resetCellBackgroundColor()


        val intent = Intent(context, FullSlideshow::class.java)
        intent.putStringArrayListExtra("images", carouselDataList)  // Add image URLs
        intent.putExtra("POS", position)

        intent.putExtra("postAdurl", itemAd.adUrl)
        intent.putExtra("postAdSkipSeconds", itemAd.skipSeconds)
        intent.putExtra("postAdTitle", itemAd.adTitle)
        intent.putExtra("adsId",itemId)
        intent.putExtra("adPlaying",wasAdBeingPlayed)

        if (duration != null) {
            intent.putExtra("duration",duration)
        }
        context.startActivity(intent)
    }

    override fun getItemCount(): Int {
        return carouselDataList.size
    }

    /**
     * adsId is the key for the ad-played record that decides whether the ad or the content is
     * bound. The holder listens for attach changes so that it can release its player when it
     * leaves the window.
     */
    class CarouselItemViewHolder(view: View,var context:Context, var adsId:String, var parentAdaptor: ItemCarsoelAdaptor): RecyclerView.ViewHolder(view),
        View.OnAttachStateChangeListener, AdsListner {

        var imageView: ImageView? = null
        var imageIcon: AppCompatImageView? = null
        var videoIcon: AppCompatImageView? = null
        var videoBtn: RelativeLayout? = null
        var videoProgress: ProgressBar? = null
        var progressView: ProgressBar? = null
        var playerView:PlayerView? = null
        var player: SimpleExoPlayer?=null
        /**
         * playerReady becomes true on the first STATE_READY and false in releasePlayer.
         * playPauseVideo uses it to choose between rebinding and toggling.
         */
        var playerReady = false
        var progressTracker: ProgressTracker? = null
        var skipAdsButtons:SkipAdsButtons? = null
        /**
         * When this is true, the bound media is the ad. The ad always uses a progressive source,
         * never seeks to or saves a resume position, and is recorded as played when it ends or is
         * closed.
         */
        var wasAdsBeingPlayed = false

        init {
            // playPauseVideo releases this eagerly built player before its first bindPlayer, which
            // then builds a new one.
            player = SimpleExoPlayer.Builder(view.context).build()

            itemView.addOnAttachStateChangeListener(this)
            imageView = view.findViewById(R.id.imageView)
            imageIcon = view.findViewById(R.id.imageIcon)
            videoIcon = view.findViewById(R.id.videoIcon)
           videoBtn = view.findViewById(R.id.buttonContainer)
            videoProgress = view.findViewById(R.id.videoProgress)
            progressView = view.findViewById(R.id.progressView)
            playerView = view.findViewById(R.id.playerView)
            skipAdsButtons = view.findViewById(R.id.skipButtons)

        }
        /**
         * Until the first STATE_READY or STATE_ENDED, the spinner follows the loading state; after
         * that it stays hidden.
         */
        var showLoading = true
        var videoUrl = ""

        fun setupVideoUrl(url: String) {
            videoUrl = url
        }

        fun bindPlayer(mediaItem: MediaItem) {



            if (player == null) {
                player = SimpleExoPlayer.Builder(context).build()
            }

            playerView?.player = player


            // The choice uses the holder's videoUrl, not the media item. An ad is therefore always
            // progressive, even on an HLS slide, and content is HLS only when its URL ends with
            // "m3u8".
            var mediaSourceUsed: MediaSource = ProgressiveMediaSource.Factory(Constants.dataSourceFactory).createMediaSource(mediaItem)

            if (!wasAdsBeingPlayed && videoUrl.endsWith("m3u8")) {
                mediaSourceUsed = HlsMediaSource.Factory(Constants.dataSourceFactory).createMediaSource(mediaItem)
            }

            player?.setMediaSource(mediaSourceUsed)

            player?.playWhenReady = true

            progressView?.visibility = View.VISIBLE


            // Progressive content resumes from its saved position in milliseconds. HLS content and
            // ads always start from the beginning.
            if (!wasAdsBeingPlayed && !videoUrl.endsWith("m3u8")) {
                player?.seekTo(VideoFeedHelper.getInstance(context).getLastPos(videoUrl).toLong())
            }
            // playPauseVideo releases the player before each bind, so each new player gets exactly
            // one listener.
            player?.addListener(object: Player.Listener{

                override fun onPlayerError(error: ExoPlaybackException) {
                    Log.d("XXXXXXX",error.message.toString())
                    // Playback errors are passed on with the content URL, even when the ad was the
                    // media that failed.
                    Constants.HandleUnhandledResponse(videoUrl,context,false)
                    super.onPlayerError(error)

                }

                override fun onIsLoadingChanged(isLoading: Boolean) {
                    super.onIsLoadingChanged(isLoading)
                    if (isLoading && showLoading) {
                        progressView?.visibility = View.VISIBLE
                    } else {
                        progressView?.visibility = View.GONE
                    }
                }

                override fun onPlaybackStateChanged(state: Int) {
                    super.onPlaybackStateChanged(state)

                    Log.d("PLAYERXXXX",state.toString())


                    // The thumbnail is hidden once frames can render. Any earlier tracker is
                    // purged before a new one starts, so only one position callback feeds
                    // updateProgress.
                    if (state == Player.STATE_READY) {

                        playerReady = true
                        imageView?.visibility = View.GONE
                        progressView?.visibility = View.GONE

                        showLoading = false

                        updateProgress()
                        progressTracker?.purgeHandler()
                        progressTracker = ProgressTracker(player, object :ProgressTracker.PositionListener {
                            override fun progress(position: Long) {
                                updateProgress()
                            }

                        })

                    }

                    if (state == Player.STATE_IDLE) {

                        videoIcon?.setImageResource(R.drawable.ic_video_solid)

                    }

                    // When playback ends, the player is rewound and paused. A finished ad is
                    // recorded as played; finished content has its saved position reset to 0.
                    if (state == Player.STATE_ENDED) {

                        showLoading = false
                        player?.pause()
                        player?.seekTo(0)
                        videoIcon?.setImageResource(R.drawable.ic_video_solid)

                        if (wasAdsBeingPlayed) {
                            AdHelper.getInstance(context).saveAdPlayedForThisPost(adsId)
                        }
                        if (!wasAdsBeingPlayed) {
                            VideoFeedHelper.getInstance(context).saveLastPos(videoUrl, 0)
                        }

                        // This check runs after the ad is recorded above, so a finished ad always
                        // passes it and the content is bound and played next.
                        if (shouldResetPlayer()) {
                            releasePlayer()
                            parentAdaptor.playPauseVideo(this@CarouselItemViewHolder)

                        }
                    }


                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    // Each pause or stop saves the content position as an Int of milliseconds,
                    // which bindPlayer later seeks to.
                    if (!isPlaying) {
                        videoIcon?.setImageResource(R.drawable.ic_video_solid)
                        if (!wasAdsBeingPlayed) {
                            VideoFeedHelper.getInstance(context).saveLastPos(videoUrl, player?.currentPosition?.toInt() ?: 0)
                        }
                    } else {
                        videoIcon?.setImageResource(R.drawable.video_expand)

                    }
                }

                // Progress is the percentage position * 100 / duration in integer math. For
                // example, 30000 ms of 120000 ms gives 25. The fallback of 1 applies only when
                // there is no player. The skip buttons receive the raw position in milliseconds.
                fun updateProgress() {
                    val duration = player?.duration ?: 1
                    val position = player?.currentPosition ?: 1
                    val progress = (100 * position / duration).toInt()
                    Log.d("PROGRESSS",progress.toString())
                    videoProgress?.progress = progress
                    skipAdsButtons?.skipSecondsInterval(position.toDouble())
                }

            })
        }

        /**
         * Leaving the window frees the player and shows the thumbnail again, so the next tap
         * rebinds from the start or from the saved position.
         */
        override fun onViewDetachedFromWindow(v: View) {

            releasePlayer()

        }

        override fun onViewAttachedToWindow(v: View) {

        }

        override fun onAdTapped() {
        }

        /**
         * Closing the ad records it as played. Because the holder was on the ad, shouldResetPlayer
         * then returns true and the content starts in place of the ad.
         */
        override fun onCloseTapped() {

            if (wasAdsBeingPlayed) {
                AdHelper.getInstance(context).saveAdPlayedForThisPost(adsId)
            }

            if (shouldResetPlayer()) {
                releasePlayer()
                parentAdaptor.playPauseVideo(this@CarouselItemViewHolder)
            }
        }

        /**
         * This returns true only while the bound media is the ad and AdHelper already holds the
         * played record for this post.
         */
        fun shouldResetPlayer(): Boolean {
            return wasAdsBeingPlayed && AdHelper.getInstance(context).isAdPlayedForThisPost(adsId)
        }

        /**
         * The progress tracker is stopped before the player is released so that it does not poll a
         * released player. Clearing playerReady makes the next tap go through bindPlayer.
         */
        fun releasePlayer() {
            progressTracker?.purgeHandler()
            player?.release()
            playerReady = false
            player = null
            imageView?.visibility = View.VISIBLE
        }
        fun isPlaying(): Boolean {
           return player?.isPlaying == true
        }

    }


    /**
     * The attach listener is removed and then added again after the release, so the holder is
     * registered exactly once for its next slide.
     */
    override fun onViewRecycled(holder: CarouselItemViewHolder) {
        holder.itemView.removeOnAttachStateChangeListener(holder)
        holder.progressTracker?.purgeHandler()
        holder.releasePlayer()
        // Back for the holder's next slide, so leaving the window frees that player too.
        holder.itemView.addOnAttachStateChangeListener(holder)



        super.onViewRecycled(holder)
    }


}
