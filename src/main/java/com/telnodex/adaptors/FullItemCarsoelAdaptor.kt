/*
 * Shows a full-screen carousel of media URLs, where URLs ending in .mp4 or .m3u8 get a video
 * layout and all others an image layout. Binding only loads a thumbnail; a video slide gets its
 * player when its view is attached to the window (rebindPlayer), and that player is paused when
 * the view is detached. rebindPlayer chooses between the post's ad and the slide's own video using
 * wasAdPlaying, the AdHelper per-post flag and itemAd.adUrl; when the ad ends or is closed, the
 * player is released and rebuilt for the content. Content positions are saved to VideoFeedHelper,
 * and each new player is published to Constants.videoPlayer after the previous one is paused.
 */
package com.telnodex.adaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.FullSlideshow
import com.telnodex.common.AdHelper
import com.telnodex.common.AdsListner
import com.telnodex.common.ProgressTracker
import com.telnodex.common.SkipView
import com.telnodex.common.VideoFeedHelper
import com.telnodex.common.loadImageWithHeaders
import com.telnodex.common.setBottomMargin
import com.telnodex.models.ItemAd

/**
 * wasAdPlaying forces the ad to play even when AdHelper already records it as played, and
 * releasePlayer clears it for the whole adaptor.
 */
class FullItemCarsoelAdaptor(
    private val carouselDataList: ArrayList<String>,
    val itemAd: ItemAd,
    val postAdsId: String,
    var wasAdPlaying: Boolean,
    internal val activity: FullSlideshow,
    private val btnClose: ImageView
) : RecyclerView.Adapter<FullItemCarsoelAdaptor.FullCarouselItemViewHolder>() {

    /**
     * Together with defaultVideoPos, this is used only in rebindPlayer: the slide whose
     * layoutPosition equals defaultPos seeks to defaultVideoPos, but only when that is above zero.
     */
    var defaultPos: Int = 0
    var defaultVideoPos: Long = 0

    class FullCarouselItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var playerView: PlayerView? = null
        /**
         * True while this holder's player is showing the ad rather than the slide's video; it
         * decides whether positions are saved and whether the player is swapped afterwards.
         */
        var wasAdBeingPlayed: Boolean = false
        /**
         * Set on STATE_READY and cleared by releasePlayer; onViewAttachedToWindow uses it to
         * choose between resuming the player and building a new one.
         */
        var playerReady: Boolean = false
        var videoUrl: String = ""
        var imageView: ImageView? = view.findViewById(R.id.imageView)
        var skipView: SkipView? = view.findViewById(R.id.skipView)
        var videoBoxContainer: RelativeLayout? = view.findViewById(R.id.videoBoxContainer)
        var progressTracker: ProgressTracker? = null

        init {
            playerView = view.findViewById(R.id.playerView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FullCarouselItemViewHolder {
        var view =
            LayoutInflater.from(parent.context).inflate(R.layout.image_full_slide, parent, false)
        // The image layout is inflated first and replaced for view type 1, which getItemViewType
        // gives to video URLs.
        if (viewType == 1) {
            view =
                LayoutInflater.from(parent.context).inflate(R.layout.video_full_slide, parent, false)
        }

        return FullCarouselItemViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // The suffix test is exact, so a URL with anything after the extension, such as a query
        // string, is treated as an image.
        if (!carouselDataList[position].endsWith(".mp4") && !carouselDataList[position].endsWith(".m3u8")) {
            return 0
        }
        return 1
    }

    fun setVideoPos(pos: Int, videoPos: Long) {
        this.defaultPos = pos
        this.defaultVideoPos = videoPos
    }

    fun newPlayer(): SimpleExoPlayer {
        return SimpleExoPlayer.Builder(activity).build()
    }

    override fun onBindViewHolder(holder: FullCarouselItemViewHolder, position: Int) {
        val imageUrl = carouselDataList[position]
        // A recycled holder lets go of the player it built for its previous slide.
        if (holder.playerView?.player != null) releasePlayer(holder)
        holder.videoUrl = imageUrl
        // For a video, every ".mp4" is replaced with ".jpg" to get its thumbnail, e.g.
        // "x/clip.mp4" becomes "x/clip.jpg"; .m3u8 and image URLs pass through unchanged.
        holder.imageView?.loadImageWithHeaders(imageUrl.replace(".mp4", ".jpg"))
    }

    /**
     * The tracker is purged before the player is released, so it stops reading the player. The
     * thumbnail is shown again and the player reference is cleared, which is what onBindViewHolder
     * checks.
     */
    fun releasePlayer(holder: FullCarouselItemViewHolder) {
        if (holder.progressTracker != null) holder.progressTracker?.purgeHandler()
        holder.playerView?.player?.release()
        holder.playerReady = false
        holder.imageView?.visibility = View.VISIBLE
        wasAdPlaying = false
        holder.playerView?.player = null
    }

    /**
     * True only when this holder showed the ad and AdHelper now records it as played, meaning the
     * player should switch to the content.
     */
    fun shouldResetPlayer(holder: FullCarouselItemViewHolder) =
        holder.wasAdBeingPlayed && AdHelper.getInstance(activity)
            .isAdPlayedForThisPost(postAdsId)


    override fun getItemCount(): Int {
        return carouselDataList.size
    }

    /**
     * Pauses the activity's player and the last published player, builds a fresh player, and
     * defaults to content with controls, the close button and a 50 bottom margin before deciding
     * on the ad.
     */
    fun rebindPlayer(holder: FullCarouselItemViewHolder) {
        activity.player?.pauseMedia()
        Constants.videoPlayer?.pause()
        holder.playerView?.player = newPlayer()
        var mediaItem = MediaItem.fromUri(holder.videoUrl)
        holder.wasAdBeingPlayed = false
        holder.skipView?.visibility = View.GONE
        holder.playerView?.setUseController(true)
        btnClose.visibility = View.VISIBLE //show close
        holder.videoBoxContainer?.setBottomMargin(50)

        // Content is chosen when adUrl is null, or when the ad is recorded played and wasAdPlaying
        // is false; e.g. adUrl set, not yet played, so the ad plays without controls or close
        // button.
        if (!wasAdPlaying && AdHelper.getInstance(activity)
            .isAdPlayedForThisPost(postAdsId) || itemAd.adUrl == null
        ) {
        } else {
            holder.wasAdBeingPlayed = true
            holder.playerView?.setUseController(false)//hide controlls
            mediaItem = MediaItem.fromUri(itemAd.adUrl!!)
            holder.skipView?.visibility = View.VISIBLE
            btnClose.visibility = View.GONE //hide close
            holder.videoBoxContainer?.setBottomMargin(0)
        }

        // This is the MediaSource representing the media to be played.
        var videoMediaSource: MediaSource = ProgressiveMediaSource.Factory(Constants.dataSourceFactory)
            .createMediaSource(mediaItem)
        // Only content can use HLS; the ad always goes through a progressive source.
        if (!holder.wasAdBeingPlayed && holder.videoUrl.endsWith("m3u8")) {
            videoMediaSource =
                HlsMediaSource.Factory(Constants.dataSourceFactory).createMediaSource(mediaItem)
        }

        // Prepare the player with the source.
        (holder.playerView?.player as ExoPlayer).setMediaSource(videoMediaSource)
        (holder.playerView?.player as ExoPlayer).playWhenReady = true
        // The ad always starts at zero; content resumes from its saved position.
        if (!holder.wasAdBeingPlayed) holder.playerView?.player?.seekTo(
            VideoFeedHelper.getInstance(
                activity
            ).getLastPos(holder.videoUrl).toLong()
        )
        (holder.playerView?.player as ExoPlayer).addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                when (playbackState) {
                    Player.STATE_ENDED -> {
                        if (holder.wasAdBeingPlayed) {
                            AdHelper.getInstance(activity).saveAdPlayedForThisPost(postAdsId)
                        }
                        // Resets the saved position so a finished video restarts from zero next
                        // time. This is skipped for the ad, so ad playback never overwrites the
                        // content position.
                        if (!holder.wasAdBeingPlayed) {
                            VideoFeedHelper.getInstance(activity)
                                .saveLastPos(holder.videoUrl, 0)
                        }
                        // For the ad, saveAdPlayedForThisPost just above makes this true, so the
                        // content replaces it; content cannot loop here because its
                        // wasAdBeingPlayed is false.
                        if (shouldResetPlayer(holder)) {
                            releasePlayer(holder)
                            rebindPlayer(holder)
                        }
                    }
                    Player.STATE_READY -> { // STATE_READY
                        holder.playerReady = true
                        holder.imageView?.visibility = View.GONE
                        // skipSeconds is a string; null becomes 0.0, "5" becomes 5.0, and text
                        // that is not a number throws.
                        val duration = (itemAd.skipSeconds ?: "0").toDouble()
                        holder.skipView?.setupData(
                            duration,
                            itemAd.adTitle ?: "",
                            "",
                            object : AdsListner {
                                override fun onAdTapped() {

                                }

                                // Records the ad as played first, so shouldResetPlayer turns true
                                // and the content is loaded.
                                override fun onCloseTapped() {
                                    AdHelper.getInstance(activity)
                                        .saveAdPlayedForThisPost(postAdsId)
                                    if (shouldResetPlayer(holder)) {
                                        releasePlayer(holder)
                                        rebindPlayer(holder)
                                    }
                                }

                            })
                        // A tracker is created on every STATE_READY, in place of the one before it, and
                        // drives the skip view's progress and timer. releasePlayer purges it.
                        holder.progressTracker?.purgeHandler()
                        holder.progressTracker =
                            ProgressTracker(holder.playerView?.player, object :
                                ProgressTracker.PositionListener {
                                // The skip view receives the player's current position and
                                // duration in milliseconds, cast to Int.
                                override fun progress(position: Long) {
                                    holder.skipView?.setupProgressAndTimer(
                                        (holder.playerView?.player as SimpleExoPlayer).currentPosition.toInt(),
                                        (holder.playerView?.player as SimpleExoPlayer).duration.toInt()
                                    )
                                }
                            })
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                // Saves the content position whenever playback stops; the ad's is not saved.
                if (!isPlaying && !holder.wasAdBeingPlayed) VideoFeedHelper.getInstance(activity)
                    .saveLastPos(holder.videoUrl, holder.playerView?.player?.currentPosition?.toInt() ?: 0)
            }
        })
        (holder.playerView?.player as ExoPlayer).prepare()
        // This seek runs after prepare and after the saved-position seek, so for the chosen slide
        // it takes over.
        if (defaultPos == holder.layoutPosition) {
            if (defaultVideoPos > 0) {//play remaining time of video
                (holder.playerView?.player as ExoPlayer).seekTo(defaultVideoPos)
            }
        }
        // Publishes this player so the next rebindPlayer can pause it.
        Constants.videoPlayer = holder.playerView?.player as SimpleExoPlayer
    }

    /**
     * Only video slides own players. A slide with no ready player gets a new one; a ready one
     * resumes unless it still holds an ad that is now recorded as played.
     */
    override fun onViewAttachedToWindow(holder: FullCarouselItemViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder.itemViewType == 1) {
            if (!holder.playerReady) {
                rebindPlayer(holder)
            } else {
                if (holder.wasAdBeingPlayed && AdHelper.getInstance(activity)
                        .isAdPlayedForThisPost(postAdsId)
                ) {
                    releasePlayer(holder)
                    rebindPlayer(holder)
                    // rebindPlayer already published the new player, so the assignment below is
                    // skipped.
                    return
                }
                (holder.playerView?.player as ExoPlayer).play()
            }
            Constants.videoPlayer = holder.playerView?.player as SimpleExoPlayer
        }
    }

    /**
     * The player is paused, not released, so a reattached slide resumes it; pausing content that
     * was playing also fires onIsPlayingChanged, which saves its position.
     */
    override fun onViewDetachedFromWindow(holder: FullCarouselItemViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder.itemViewType == 1) {
            (holder.playerView?.player as ExoPlayer).pause()
        }
    }
}
