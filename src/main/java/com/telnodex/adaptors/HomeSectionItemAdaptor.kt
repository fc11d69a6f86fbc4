/*
 * Lists home-section items in a RecyclerView, binding each row either as a news card (type 0) or
 * as a media card (type 1) whose layout and binding depend on the section type set through
 * setSectionInfo. The adapter registers itself with the activity's audio player as a
 * PlayerStateListner and forwards play, pause and stop events to the owning fragment, which marks
 * rows accordingly. Media cards in "video_podcast" sections host their own ExoPlayer: a tap builds
 * a player, plays a pre-roll ad first when AdHelper has not yet recorded one for the post, and
 * records the player in Constants.videoPlayer so the next card can pause it. News cards shorten
 * long descriptions and cache the shortened text in the TextView tag so rebinding the same item
 * reuses it. Call init before setBoxWidth and before any holder is created, since both read
 * context with a non-null assertion, and call setSectionInfo before rows are created because the
 * section type picks the layout.
 */
package com.telnodex.adaptors

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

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
import com.telnodex.activities.MainActivity
import com.telnodex.common.AdHelper
import com.telnodex.common.AdsListner
import com.telnodex.common.CommonHelper
import com.telnodex.common.CustomTypefaceSpan
import com.telnodex.common.ProgressTracker
import com.telnodex.common.SkipAdsButtons
import com.telnodex.common.VideoFeedHelper
import com.telnodex.common.loadImageWithHeaders
import com.telnodex.controls.PagerIndicator.CirclePageIndicator
import com.telnodex.db.FeedsModule
import com.telnodex.fragments.AppFragment
import com.telnodex.models.Feed
import com.telnodex.models.Item
import com.telnodex.models.ItemAd
import com.telnodex.models.SubCategory
import com.telnodex.player.PlayerStateListner

/**
 * Adapter for the items of one home section; activity supplies the shared audio player and
 * selfFragment receives the play state changes that arrive through the PlayerStateListner
 * callbacks at the end of the class.
 */
class HomeSectionItemAdaptor(
    var activity: MainActivity,
    var selfFragment: AppFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>(), PlayerStateListner {
    /**
     * Backing list for every position lookup; addItems appends to it and the items setter swaps in
     * the caller's list itself, and neither calls a notify method, so the caller must refresh the
     * RecyclerView afterwards.
     */
    private var mItems = ArrayList<Item>()
    /**
     * Receives play-button taps; stays null until init, and every call on it is guarded, so taps
     * before init do nothing.
     */
    private var mInteractionListener: ItemInterface? = null
    /**
     * Layout inflated for every type 0 (news) row.
     */
    private var news_layout_file = R.layout.home_news_item
    /**
     * Looked up for the Feed record of an item by category id and item id; when null, every feed
     * passed on or checked is null as well.
     */
    private var feedsModule: FeedsModule? = null
    /**
     * Set by init; the playback and slideshow methods cast it to MainActivity, so it must be that
     * activity, and several methods assert it is non-null.
     */
    var context: Context? = null
    /**
     * Its sectionType chooses the media layout in onCreateViewHolder and the branches in every
     * media binding method; one value applies to all rows of this adapter.
     */
    private var sectionCategory: SubCategory? = null
    /**
     * Holds the width computed by setBoxWidth, handed to each media holder when it is created.
     */
    private var boxWidth = 0

    /**
     * Registers only when the activity already has a player; otherwise no onPlay* callbacks reach
     * this adapter.
     */
    init {
        activity.player?.registerListener(this)
    }

    /**
     * Sets the interaction listener, the feeds module and the context used by the adapter.
     */
    fun init(ctx: Context, activity: ItemInterface, feedModule: FeedsModule) {
        mInteractionListener = activity
        feedsModule = feedModule
        // Must be set before setBoxWidth or onCreateViewHolder run, since both dereference context
        // with !!.
        context = ctx
    }

    /**
     * Stores the screen width minus the given width and a further 12 pixels; for a 1080-pixel
     * screen and an argument of 300 it stores 1080 - 312 = 768. Holders created before this call
     * keep the old value.
     */
    fun setBoxWidth(boxWidth: Int) {
        this.boxWidth = context!!.resources.displayMetrics.widthPixels - (boxWidth + 12)
    }

    /**
     * Only "news" yields the news holder (0); "music", "other", any other string and a null type
     * all fall through to the media holder (1).
     */
    override fun getItemViewType(position: Int): Int {
        when (mItems[position].type) {
            "news" -> return 0
            "music" -> return 1
            "other" -> return 1
        }
        return 1
    }

    /**
     * For media rows the section type picks the layout: "with_bg_image", "video_podcast",
     * "audio_podcast" and "regular" have their own, and any other value, including null and "v1",
     * uses home_music_item. Each layout contains a different subset of views, which is why the
     * media holder keeps every view nullable.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view: View
            view = if (sectionCategory?.sectionType == "with_bg_image") {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_music_item_bg, parent, false)
            } else if (sectionCategory?.sectionType == "video_podcast") {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_music_item_video_podcast, parent, false)
            } else if (sectionCategory?.sectionType == "audio_podcast") {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_music_item_audio_podcast, parent, false)
            } else if (sectionCategory?.sectionType == "regular") {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_music_itemv2, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.home_music_item, parent, false)
            }
            // The holder receives the section type and box width as they are now; changing either
            // later does not resize holders already created.
            musicViewHolder(view, sectionCategory?.sectionType, boxWidth, context!!, this)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(news_layout_file, parent, false)
            newsItemHolder(view)
        }
    }

    /**
     * Appends without deduplication, so adding the same items twice shows them twice.
     */
    fun addItems(items: ArrayList<Item>) {
        mItems.addAll(items)
    }

    fun setSectionInfo(catInfo: SubCategory?) {
        sectionCategory = catInfo
    }

    /**
     * The getter hands out the live list and the setter keeps the given list by reference, so
     * later changes the caller makes to that list are seen by the adapter; the logging has no
     * effect on the result.
     */
    var items: ArrayList<Item>
        get() {
            if (mItems.size > 10) Log.d("ddd", "yes")
            return mItems
        }
        set(items) {
            Log.d("ITEMxxxxx", items.size.toString())
            if (items.size > 10) Log.d("ddd", "yes")
            mItems = items
        }

    /**
     * A "play_pause" payload as the first entry refreshes only the play/pause controls for the
     * item already stored on the holder, skipping the text, image and listener setup of a full
     * bind; any other payload, an empty payload list or a holder without an item gets a full
     * setupMusicView. News rows are always fully rebound.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        if (holder.itemViewType == 1) {
            var itemExists = false
            val myholder = holder as musicViewHolder
            if (payloads.isNotEmpty()) {
                if (payloads[0] == "play_pause" && myholder.item != null) {
                    setupPlayPauseButtons(myholder, myholder.item!!, position)
                    itemExists = true
                }
            }
            if (!itemExists) setupMusicView(myholder, position)
        } else {
            val myholder = holder as newsItemHolder
            setupNewsView(myholder, position)
        }
    }

    /**
     * Full bind without payloads, dispatching on the holder's view type the same way as the
     * payload overload.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 1) {
            val myholder = holder as musicViewHolder
            setupMusicView(myholder, position)
        } else {
            val myholder = holder as newsItemHolder
            setupNewsView(myholder, position)
        }
    }

    /**
     * Applies per-section styling after the texts are set: round clipping on the containers, the
     * ad data for the item, then the background image, the video source, or theme colors depending
     * on the section type.
     */
    fun setupTheme(holder: musicViewHolder, item: Item, sectionCategory: SubCategory?) {
        if (holder.musicListContainer != null) holder.musicListContainer!!.clipToOutline = true
        if (holder.catImageViewContainer != null) holder.catImageViewContainer!!.clipToOutline =
            true
        // Rebuilt on every bind, so a recycled holder always carries the ad fields of its current
        // item.
        holder.itemAd = ItemAd(item.postAdsVideoUrl, item.postAdsSkip, item.title)
        if (sectionCategory?.sectionType == "with_bg_image") {
            if (holder.backgroundImageView != null) {
                loadImageWithHeaders(holder.backgroundImageView!!, item.backgroundImage)
            }
        } else if (sectionCategory?.sectionType == "video_podcast") {
            // Only sources ending in ".mp4" or ".m3u8" count as video; image entries in the same
            // list are ignored here.
            val images = item.images
            if (images != null && images.size > 0) {
                val videoFilterd: MutableList<String> = ArrayList()
                for (source in images) {
                    if (source.endsWith(".mp4") || source.endsWith(".m3u8")) {
                        videoFilterd.add(source)
                    }
                }
                // Without any video source the method returns before loading a thumbnail or
                // setting currentUrl.
                if (videoFilterd.isEmpty()) return
                // The last video in the list is the one played; its thumbnail is the same path
                // with ".mp4" replaced by ".jpg", so "clip.mp4" gives "clip.jpg", while an HLS
                // source falls back to the item's backgroundImage.
                var vid = videoFilterd.last()
                var thumbnail = vid.replace(".mp4", ".jpg")
                if (vid.endsWith("m3u8")) {
                    thumbnail = item.backgroundImage
                }
                if (holder.imageView != null) loadImageWithHeaders(holder.imageView!!, thumbnail)
                holder.currentUrl = vid
                if (holder.playerView != null) {
                    if (holder.playerView!!.videoSurfaceView != null) {
                        // Tapping the video surface toggles playback through playPauseVideo, the
                        // same action as the play icon and thumbnail.
                        holder.playerView!!.videoSurfaceView!!.setOnClickListener { playPauseVideo(holder) }
                    }
                }
            }
        } else {
            // "audio_podcast" keeps the layout's own colors; every other section tints texts and
            // icons with Constants.getColor(theme) and the row background with
            // Constants.getBgColor(theme).
            if (sectionCategory?.sectionType != "audio_podcast") {
                if (holder.txt_subtitle != null) holder.txt_subtitle!!.setTextColor(
                    Constants.getColor(
                        sectionCategory?.theme
                    )
                )
                // "v1" leaves the title color alone because setupMusicView gives that section a
                // styled two-part title.
                if (sectionCategory?.sectionType != "v1") {
                    if (holder.txt_title != null) holder.txt_title!!.setTextColor(
                        Constants.getColor(
                            sectionCategory?.theme
                        )
                    )
                }
                if (holder.txt_created_date != null) holder.txt_created_date!!.setTextColor(
                    Constants.getColor(
                        sectionCategory?.theme
                    )
                )
                if (holder.txt_total_time != null) holder.txt_total_time!!.setTextColor(
                    Constants.getColor(
                        sectionCategory?.theme
                    )
                )
                if (holder.play_icon_list != null) holder.play_icon_list!!.setColorFilter(
                    Constants.getColor(sectionCategory?.theme)
                )
                if (holder.mainBackgroundView != null) holder.mainBackgroundView!!.setBackgroundColor(
                    Constants.getBgColor(
                        sectionCategory?.theme
                    )
                )
                if (holder.rightChervon != null) holder.rightChervon!!.setColorFilter(
                    Constants.getColor(sectionCategory?.theme)
                )
            }
            // Every section except "with_bg_image" and "video_podcast" shows the item's
            // backgroundImage in imageView.
            if (holder.imageView != null) loadImageWithHeaders(
                holder.imageView!!,
                item.backgroundImage
            )
        }
    }

    /**
     * Non-video sections show a play or pause icon from item.itemPlaying and forward taps to the
     * interaction listener; "video_podcast" rows instead toggle their own inline player and open
     * the full slideshow from the button container.
     */
    fun setupPlayPauseButtons(holder: musicViewHolder, item: Item, position: Int) {
        if (sectionCategory?.sectionType != "video_podcast") {
            // Looked up once per bind and captured by the click lambdas below, so a tap passes the
            // feed as it was when the row was bound.
            val musicFeed = if (feedsModule != null) feedsModule!!.fetchNewsFeedsInfo(
                item.categoryid,
                item.id
            ) else null
            // itemPlaying decides both the icon and whether the button container is shown; the
            // payload path in onBindViewHolder reruns this part when play state changes.
            if (item.itemPlaying) {
                if (holder.play_icon_list != null) holder.play_icon_list!!.setImageDrawable(
                    context?.resources?.getDrawable(
                        R.drawable.pause_circle_filled
                    )
                )
                if (holder.btnVideoIconContainer != null) holder.btnVideoIconContainer!!.setVisibility(
                    View.VISIBLE
                )
            } else {
                if (holder.play_icon_list != null) holder.play_icon_list!!.setImageDrawable(
                    context?.resources?.getDrawable(
                        R.drawable.play_circle_filled
                    )
                )
                if (holder.btnVideoIconContainer != null) holder.btnVideoIconContainer!!.setVisibility(
                    View.GONE
                )
            }
            // The listener gets the whole item list plus this row's bind-time position, along with
            // the holder and feed.
            if (holder.play_icon_list != null) holder.play_icon_list!!.setOnClickListener {
                if (mInteractionListener != null) mInteractionListener!!.playButtonClicked(
                    mItems,
                    position,
                    holder,
                    musicFeed
                )
            }
            // In background-image rows a missing or empty musicpath hides the play icon and
            // duration, leaving the row as an image/video card only.
            if (sectionCategory?.sectionType == "with_bg_image") {
                if (item.musicpath == null || item.musicpath == "") {
                    if (holder.play_icon_list != null) holder.play_icon_list!!.setVisibility(
                        View.GONE
                    )
                    if (holder.txt_total_time != null) holder.txt_total_time!!.setVisibility(View.GONE)
                } else {
                    if (holder.play_icon_list != null) holder.play_icon_list!!.setVisibility(
                        View.VISIBLE
                    )
                    if (holder.txt_total_time != null) holder.txt_total_time!!.setVisibility(
                        View.VISIBLE
                    )
                }
                // With ["a.jpg", "b.mp4"] both badges show, with ["a.jpg"] only the image badge
                // shows, and a null or empty list hides the badge box entirely.
                val images = item.images
                if (images != null && images.size > 0) {
                    val videoFilterd: MutableList<String> = ArrayList()
                    val imagesFilterd: MutableList<String> = ArrayList()
                    // videoFilterd collects .mp4/.m3u8 sources and imagesFilterd collects the
                    // rest. The video badge follows the first list and the image badge follows the
                    // second.
                    for (source in images) {
                        if (source.endsWith(".mp4") || source.endsWith(".m3u8")) {
                            videoFilterd.add(source)
                        } else {
                            imagesFilterd.add(source)
                        }
                    }
                    // The badge box is shown whenever there is at least one source; the two badges
                    // inside are toggled independently.
                    if (holder.btnBox != null) holder.btnBox!!.visibility = View.VISIBLE
                    if (videoFilterd.isNotEmpty()) {
                        if (holder.btnVideoIconBgImage != null) holder.btnVideoIconBgImage!!.visibility =
                            View.VISIBLE
                    } else {
                        if (holder.btnVideoIconBgImage != null) holder.btnVideoIconBgImage!!.visibility =
                            View.GONE
                    }
                    if (imagesFilterd.isNotEmpty()) {
                        if (holder.btnImageIconBgImage != null) holder.btnImageIconBgImage!!.visibility =
                            View.VISIBLE
                    } else {
                        if (holder.btnImageIconBgImage != null) holder.btnImageIconBgImage!!.visibility =
                            View.GONE
                    }
                } else {
                    if (holder.btnBox != null) holder.btnBox!!.visibility = View.GONE
                }
            } else {
                // In the remaining sections the player info block exists only when there is audio
                // to play.
                if (item.musicpath == null || item.musicpath == "") {
                    if (holder.player_content_info != null) holder.player_content_info!!.setVisibility(
                        View.GONE
                    )
                } else {
                    if (holder.player_content_info != null) holder.player_content_info!!.setVisibility(
                        View.VISIBLE
                    )
                    // Audio podcast rows also start playback when the artwork is tapped, with the
                    // same arguments as the play icon.
                    if (sectionCategory?.sectionType == "audio_podcast") {
                        if (holder.imageView != null) holder.imageView!!.setOnClickListener {
                            if (mInteractionListener != null) mInteractionListener!!.playButtonClicked(
                                mItems,
                                position,
                                holder,
                                musicFeed
                            )
                        }
                    }
                }
            }
        } else {
            // Video podcast rows always show the info block and start with the fullscreen button
            // hidden; setupPlayerButtonForVideo shows it while the video plays.
            if (holder.player_content_info != null) holder.player_content_info!!.setVisibility(
                View.VISIBLE
            )
            if (holder.btnVideoIconContainer != null) holder.btnVideoIconContainer!!.setVisibility(
                View.GONE
            )
            if (holder.play_icon_list != null) holder.play_icon_list!!.setOnClickListener { playPauseVideo(holder) }
            if (holder.imageView != null) holder.imageView!!.setOnClickListener { playPauseVideo(holder) }
            if (holder.btnVideoIconContainer != null) holder.btnVideoIconContainer!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        holder.player?.pause()
                        // indexOf gives -1 when currentUrl is not in the list, and a null list
                        // gives 0; both end up opening the first slide. The player position is
                        // passed so the slideshow can continue from the same point.
                        openFullSlideShow(
                            (item.images?.indexOf(holder.currentUrl) ?: 0).coerceAtLeast(0),
                            holder.player?.currentPosition,
                            item.images,
                            holder
                        )
                    }
                }
            )
        }
    }

    /**
     * Stops the progress tracker and releases the holder's ExoPlayer so a recycled row does not
     * keep playing or holding a player for its old item; releasePlayer also clears playerReady, so
     * the next tap on the new item builds a fresh player.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is musicViewHolder) {
            if (holder.progressTracker != null) holder.progressTracker!!.purgeHandler()
            if (holder.player != null) {
                holder.releasePlayer()
            }
        }
        super.onViewRecycled(holder)
    }

    /**
     * Stores the item on the holder first, because the payload path, the ad logic and the
     * slideshow read it from there. Podcast sections show the date, the title in the subtitle view
     * and the subtitle in the title view; other sections show category name, date and title.
     * Duration, buttons, theme and click handlers follow.
     */
    fun setupMusicView(holder: musicViewHolder, position: Int) {
        holder.item = mItems[position]
        val item = holder.item
        if (item != null) {
            var txtSubtitle = item.subtitle
            if (item.subtitle != null && item.subtitle!!.contains("\n")) {
                txtSubtitle = item.subtitle!!.replace("\n", "")
            }
            if (item.subtitle != null && item.subtitle!!.contains("\r")) {
                txtSubtitle = item.subtitle!!.replace("\r", "")
            }
            // For podcasts txt_title carries the subtitle and is hidden when the subtitle is null
            // or blank after trimming.
            if (sectionCategory?.sectionType == "audio_podcast" || sectionCategory?.sectionType == "video_podcast") {
                if (holder.txt_created_date != null) holder.txt_created_date!!.text =
                    item.createdDate
                if (holder.txt_subtitle != null) holder.txt_subtitle!!.text = item.title
                // Video podcasts also show the category image.
                if (sectionCategory?.sectionType == "video_podcast") {
                    if (holder.txt_subtitle != null) holder.txt_subtitle!!.text = item.title
                    if (holder.catImageView != null) loadImageWithHeaders(
                        holder.catImageView!!,
                        item.activeCategoryImage
                    )
                }
                if (item.subtitle != null && !TextUtils.isEmpty(
                        item.subtitle!!.trim()
                    )
                ) {
                    if (holder.txt_title != null) holder.txt_title!!
                        .setVisibility(View.VISIBLE)
                    if (holder.txt_title != null) holder.txt_title!!.setText(item.subtitle)
                } else {
                    if (holder.txt_title != null) holder.txt_title!!.setVisibility(View.GONE)
                }
            } else {
                // Here txt_created_date shows the category name and txt_subtitle the date; the
                // title view is hidden for a null or blank title.
                if (holder.txt_created_date != null) holder.txt_created_date!!.text =
                    item.categoryName
                if (holder.txt_subtitle != null) holder.txt_subtitle!!.text = item.createdDate
                if (item.title != null && !TextUtils.isEmpty(
                        item.title!!.trim()
                    )
                ) {
                    if (holder.txt_title != null) holder.txt_title!!
                        .setVisibility(View.VISIBLE)
                    if (holder.txt_title != null) holder.txt_title!!.setText(item.title)
                } else {
                    if (holder.txt_title != null) holder.txt_title!!.setVisibility(View.GONE)
                }
                // "v1" replaces the title text set above with one styled block: the title in the
                // black font at _11sdp, a CRLF, then the subtitle in the regular font at _10sdp.
                // Without a context the plain title stays.
                if (sectionCategory?.sectionType == "v1") {
                    val title = item.title
                    val spannableTitle = SpannableString(title)

                    val subtitle = item.subtitle
                    val spannableSubtitle = SpannableString(subtitle)

                    val context = this.context
                    var fontBlack: Typeface? = null
                    var fontRegular: Typeface? = null
                    if (context != null) {
                        fontBlack = ResourcesCompat.getFont(context, R.font.notosanshebrew_black)
                        fontRegular =
                            ResourcesCompat.getFont(context, R.font.notosanshebrew_regular)
                        val subtitleSize: Int =
                            context.resources.getDimensionPixelSize(R.dimen._10sdp)
                        spannableSubtitle.setSpan(
                            AbsoluteSizeSpan(subtitleSize),
                            0,
                            spannableSubtitle.length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        spannableSubtitle.setSpan(
                            CustomTypefaceSpan(fontRegular!!),
                            0,
                            spannableSubtitle.length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        val titleSize: Int =
                            context.resources.getDimensionPixelSize(R.dimen._11sdp)
                        spannableTitle.setSpan(
                            AbsoluteSizeSpan(titleSize),
                            0,
                            spannableTitle.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableTitle.setSpan(
                            CustomTypefaceSpan(fontBlack!!),
                            0,
                            spannableTitle.length,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        holder.txt_title?.text =
                            TextUtils.concat(spannableTitle, "\r\n", spannableSubtitle)
                    }
                }
            }

            // Duration is shown as the string the item carries, with no formatting.
            if (holder.txt_total_time != null) holder.txt_total_time!!.text = item.musicduration
            // The listeners set here read holder.currentUrl and holder.itemAd only when tapped, so
            // they see the values setupTheme assigns next.
            setupPlayPauseButtons(holder, item, position)
            setupTheme(holder, item, sectionCategory)
            // A tap on the row body is handled by HomeSectionItemDetailClickListener, given this
            // holder and adapter.
            if (holder.mainBackgroundView != null) holder.mainBackgroundView!!.setOnClickListener(
                HomeSectionItemDetailClickListener(holder, this)
            )

            // The badge box opens the slideshow at the first source with a zero start position,
            // whatever the inline player is doing.
            if (holder.btnBox != null) {
                holder.btnBox!!.setOnClickListener {

                    openFullSlideShow(
                        0,
                        0,
                        item.images,
                        holder
                    )
                }
            }
        }
    }

    /**
     * Reads the play state from the player attached to playerView: while it plays, the pause icon
     * and fullscreen button show and the timer and gradient overlays hide; in every other case,
     * including no player, the reverse.
     */
    fun setupPlayerButtonForVideo(holder: musicViewHolder) {
        if (holder.playerView != null && holder.playerView!!.player is ExoPlayer && (holder.playerView!!.player as ExoPlayer).isPlaying) {
            if (holder.play_icon_list != null) holder.play_icon_list!!.setImageDrawable(
                if (context != null && context!!.resources != null) context!!.resources.getDrawable(
                    R.drawable.pause_circle_filled
                ) else null
            )
            if (holder.btnVideoIconContainer != null) holder.btnVideoIconContainer!!.setVisibility(
                View.VISIBLE
            )
            if (holder.timerView != null) holder.timerView!!.setVisibility(View.GONE)
            if (holder.gradientView != null) holder.gradientView!!.setVisibility(View.GONE)
        } else {
            if (holder.play_icon_list != null) holder.play_icon_list!!.setImageDrawable(
                if (context != null && context!!.resources != null) context!!.resources.getDrawable(
                    R.drawable.play_circle_filled
                ) else null
            )
            if (holder.btnVideoIconContainer != null) holder.btnVideoIconContainer!!.setVisibility(
                View.GONE
            )
            if (holder.timerView != null) holder.timerView!!.setVisibility(View.VISIBLE)
            if (holder.gradientView != null) holder.gradientView!!.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Builds a fresh player for the holder and starts it: ad or content item, then media source,
     * auto-play, resume position, state listener, pausing the app's audio player, and prepare.
     * Callers release the old player first, because this overwrites holder.player without
     * releasing it.
     */
    fun bindVideoPlayer(holder: musicViewHolder) {
        // Create a player instance.
        holder.player = newPlayer
        if (holder.playerView != null) holder.playerView!!.setPlayer(holder.player)
        var mediaItem = MediaItem.fromUri(holder.currentUrl)
        holder.wasAdBeingPlayed = false
        if (holder.skipAdsButtons != null) holder.skipAdsButtons!!.visibility = View.GONE
        // The ad plays instead of the content when the item has an ad URL and AdHelper has no
        // record of an ad played for this post id; wasAdBeingPlayed marks this so the content is
        // neither seeked nor kept once the ad is done.
        if (holder.itemAd?.adUrl != null && !AdHelper.getInstance(context!!)
                .isAdPlayedForThisPost(
                    holder.item?.postAdsId.toString()
                )
        ) {
            mediaItem = MediaItem.fromUri(holder.itemAd?.adUrl!!)
            holder.wasAdBeingPlayed = true
            if (holder.skipAdsButtons != null) holder.skipAdsButtons!!.visibility = View.VISIBLE
            // The skip delay is handed to the skip buttons together with this holder, whose
            // onCloseTapped switches to the content.
            if (holder.itemAd != null && holder.itemAd!!.skipSeconds != null) {
                val skipTime = holder.itemAd!!.skipSeconds!!.toDouble()
                if (holder.skipAdsButtons != null) holder.skipAdsButtons!!.setupData(
                    skipTime,
                    holder
                )
            }
        }

        // adding Media
        var mediaSource: MediaSource =
            ProgressiveMediaSource.Factory(Constants.dataSourceFactory).createMediaSource(mediaItem)
        // Ads and ".mp4" content use the progressive source; only content whose URL ends in "m3u8"
        // uses the HLS source.
        if (!holder.wasAdBeingPlayed && holder.currentUrl.endsWith("m3u8")) {
            mediaSource = HlsMediaSource.Factory(Constants.dataSourceFactory).createMediaSource(mediaItem)
        }
        if (holder.playerView != null && holder.playerView!!.player as? ExoPlayer != null) (holder.playerView!!.player as? ExoPlayer)!!.setMediaSource(
            mediaSource
        )
        if (holder.playerView != null && holder.playerView!!.player as? ExoPlayer != null) (holder.playerView!!.player as? ExoPlayer)!!.playWhenReady =
            true
        // Only non-HLS content resumes from the position VideoFeedHelper saved for its URL; ads
        // and HLS streams start from the beginning.
        if (!holder.wasAdBeingPlayed) {
            if (!holder.currentUrl.endsWith("m3u8")) {
                if (holder.player != null) holder.player!!.seekTo(
                    (VideoFeedHelper.getInstance(holder.conext)
                        .getLastPos(holder.currentUrl)).toLong()
                )
            }
        }
        // A new listener per bind, but each bind also uses a new player, so one player never
        // collects two listeners here.
        if (holder.playerView != null && holder.playerView!!.player as? ExoPlayer != null) (holder.playerView!!.player as? ExoPlayer)!!.addListener(
            HomeSectionVideoPlayerListener(holder, this)
        )
        (context as MainActivity).player?.pauseMedia()
        // prepare comes after the source, auto-play flag and seek are set, so playback starts with
        // all of them in place.
        if (holder.playerView != null && holder.playerView!!.player is ExoPlayer) (holder.playerView!!.player as ExoPlayer).prepare()
        // Constants.videoPlayer is the one inline player shared across all rows; playPauseVideo
        // pauses it before another row starts.
        Constants.videoPlayer = holder.player
    }

    /**
     * Handles three states: a holder that is not ready pauses the shared player and rebinds; a
     * playing holder pauses; a ready but paused holder pauses the shared player and either
     * rebinds, when its ad has been recorded as played, or resumes. releasePlayer clears
     * playerReady, so a recycled or released holder always takes the first branch.
     */
    fun playPauseVideo(holder: musicViewHolder) {
        (context as MainActivity).player?.pauseMedia()
        if (!holder.playerReady) {
            if (Constants.videoPlayer != null) Constants.videoPlayer!!.pause()
            holder.releasePlayer()
            bindVideoPlayer(holder)
        } else if (holder.isPlaying) {
            if (holder.player != null) holder.player!!.pause()
        } else {
            if (Constants.videoPlayer != null) Constants.videoPlayer!!.pause()
            if (holder.shouldResetPlayer()) {
                holder.releasePlayer()
                bindVideoPlayer(holder)
                // Returns early because bindVideoPlayer has already made this holder's new player
                // the shared Constants.videoPlayer.
                return
            } else {
                if (holder.player != null) holder.player!!.play()
            }
        }
        Log.d("PLAYER", Constants.videoPlayer?.isPlaying.toString() + "")
        // After a pause or resume this holder's player becomes the shared one, so the next row to
        // start will pause it.
        Constants.videoPlayer = holder.player
    }

    /**
     * Pauses the app's audio player and opens FullSlideshow with the source list, start index, the
     * post's ad fields and whether the ad was playing; the "duration" extra, the player position,
     * is added only when non-null.
     */
    fun openFullSlideShow(position: Int, duration: Long?, items: ArrayList<String>?, holder: musicViewHolder) {
        (context as MainActivity).player?.pauseMedia()
        val intent = Intent(context, FullSlideshow::class.java)
        intent.putStringArrayListExtra("images", items)
        intent.putExtra("POS", position)
        intent.putExtra("postAdurl", holder.itemAd?.adUrl)
        intent.putExtra("postAdSkipSeconds", holder.itemAd?.skipSeconds)
        intent.putExtra("postAdTitle", holder.itemAd?.adTitle)
        intent.putExtra("adsId", holder.item?.postAdsId.toString())
        intent.putExtra("adPlaying", holder.wasAdBeingPlayed)
        if (duration != null) intent.putExtra("duration", duration)
        context!!.startActivity(intent)
    }

    /**
     * Each read builds a new SimpleExoPlayer; the holder that receives it owns it and frees it
     * through releasePlayer.
     */
    val newPlayer: SimpleExoPlayer
        get() {
            // Create a player instance.
            return SimpleExoPlayer.Builder(context!!).build()
        }

    /**
     * Shows the title or hides it when blank, the date and time, the category name and the
     * description, which is shortened unless the item's Feed is marked expanded; the TextView tags
     * cache the final text per item.
     */
    fun setupNewsView(holder: newsItemHolder, position: Int) {
        // The texts cached in the tags belong to the holder's previous item.
        if (holder.item != mItems[position]) {
            holder.news_text!!.tag = null
            holder.news_text_long!!.tag = null
        }
        holder.item = mItems[position]
        val item = holder.item
        if (item != null) {
            val newsFeed = if (feedsModule != null) feedsModule!!.fetchNewsFeedsInfo(
                item.categoryid,
                item.id
            ) else null
            if (item.title != null && !TextUtils.isEmpty(
                    item.title!!.trim()
                )
            ) {
                holder.txtNewsTitle!!.visibility = View.VISIBLE
                holder.txtNewsTitle!!.text = item.title
            } else {
                holder.txtNewsTitle!!.visibility = View.GONE
            }
            // The last two characters of createdTime are replaced by " AM" when it contains "am"
            // and by " PM" otherwise, so "10:30am" becomes "10:30 AM"; createdTime needs at least
            // two characters for the substring.
            if (item.createdTime.contains("am")) {
                if (holder.news_timedate != null) holder.news_timedate!!.setText(
                    item.createdDate + "/" + item.createdTime.substring(
                        0,
                        item.createdTime.length - 2
                    ) + " AM"
                )
            } else {
                if (holder.news_timedate != null) holder.news_timedate!!.setText(
                    item.createdDate + "/" + item.createdTime.substring(
                        0,
                        item.createdTime.length - 2
                    ) + " PM"
                )
            }
            if (holder.news_text != null) holder.news_text!!.text = item.longDescription

            CommonHelper.setSpannedText(holder.news_text, item.longDescription)
            if (newsFeed != null) {
                // Collapsed view: the short TextView is shown, limited to four lines, and filled
                // from the tag when one is cached.
                if (!newsFeed.IsExpand) {
                    holder.news_text!!.visibility = View.VISIBLE
                    holder.news_text_long!!.visibility = View.GONE

                    if (holder.news_text != null) holder.news_text!!.text =
                        item.longDescription
                    holder.news_text!!.setMaxLines(4)

                    // A tag holds the shortened text already computed for this view.
                    if (holder.news_text!!.tag != null) {
                        holder.news_text!!.text =
                            holder.news_text!!.tag as CharSequence
                    } else if (item.longDescription!!.length > 168) {

                        // Cut at the first period if it falls between 120 and 168 characters so the sentence isn't cut off
                        if (item.longDescription!!.length > 168 && item.longDescription!!.contains(
                                "."
                            )
                        ) {
                            // For a 300-character description whose first period is at index 140
                            // the text becomes its first 140 characters plus " ..."; with the
                            // first period at index 50 or 200 it becomes the first 168 characters
                            // plus " ...". Descriptions of 168 characters or fewer stay whole and
                            // are not tagged.
                            val period = item.longDescription!!.indexOf(".")
                            var output = ""
                            if (period > 120 && period < 168) {
                                output = item.longDescription!!.substring(0, period)
                                output += " ..."
                                holder.news_text!!.text = output
                            } else {
                                output = item.longDescription!!.substring(0, 168)
                                output += " ..."
                                holder.news_text!!.text = output
                            }
                        } else { // If there is no period, just cut off at 168 and add the ellipsis.
                            var output = item.longDescription!!.substring(0, 168)
                            output += " ..."
                            holder.news_text!!.text = output
                        }
                        // Tag the TextView as an indicator that we have changed the text.
                        holder.news_text!!.tag = holder.news_text!!.text
                    }
                } else if (newsFeed.IsExpand) {
                    // Expanded view: every run of two or more whitespace characters becomes a
                    // blank line, so "A.   B" is shown as "A." and "B" separated by an empty line,
                    // with no line limit.
                    val description =
                        item.longDescription!!.replace("\\s{2,}".toRegex(), "\n\n")

                    holder.news_text!!.visibility = View.GONE
                    holder.news_text_long!!.visibility = View.VISIBLE
                    if (holder.news_text_long!!.tag != null) {
                        holder.news_text_long!!.text =
                            holder.news_text_long!!.tag as CharSequence
                    } else {
                        holder.news_text_long!!.text = description
                        holder.news_text_long!!.setMaxLines(Int.MAX_VALUE)
                        // Tag the TextView as an indicator that we have changed the text.
                        holder.news_text_long!!.tag = holder.news_text_long!!.text
                    }
                } else {
                    if (newsFeed.readStatus != 0) {
                        val description =
                            item.longDescription!!.replace("\\s{2,}".toRegex(), "\n\n")

                        if (holder.news_text_long!!.tag != null) {
                            holder.news_text_long!!.text =
                                holder.news_text_long!!.tag as CharSequence
                        } else {
                            holder.news_text_long!!.text = description
                            holder.news_text_long!!.setMaxLines(Int.MAX_VALUE)
                            // Tag the TextView as an indicator that we have changed the text.
                            holder.news_text_long!!.tag = holder.news_text_long!!.text
                        }
                    }
                }
            } else {
                // Without a feed record the description is cut at 168 characters regardless of
                // periods, and the result is not cached in a tag.
                if (item.longDescription!!.length > 168) {
                    if (holder.news_text != null) holder.news_text!!.text =
                        item.longDescription!!.substring(0, 168) + " ..."
                }
            }
            holder.txt_cat_first!!.text = item.categoryName
        }
    }

    /**
     * One row per entry of the backing list.
     */
    override fun getItemCount(): Int {
        return mItems.size
    }

    //listners
    interface ItemInterface {
        fun listItemClicked(category: Item, feed: Feed?)
        /**
         * Called from the play icon and, in audio podcast rows, from the artwork, with the
         * bind-time list, index, holder and a feed that may be null.
         */
        fun playButtonClicked(items: ArrayList<Item>, idx: Int, holder: musicViewHolder, feed: Feed?)
    }

    /**
     * Looks up the news row views once; the title, text, long text, date, view pager and indicator
     * are cast to non-null types, so the news layout must contain all six or construction fails.
     */
    class newsItemHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var txtNewsTitle: TextView? = null
        var news_text: TextView? = null
        var news_text_long: TextView? = null
        var news_timedate: TextView? = null
        var mViewPager: ViewPager? = null
        var indicator: CirclePageIndicator? = null
        var newsListContainer: LinearLayout? = null
        var lin_categories_title: LinearLayout? = null
        var txt_cat_first: TextView? = null
        /**
         * The item last bound to this holder; setupNewsView compares it with the new item to
         * decide whether the cached tag texts still apply.
         */
        var item: Item? = null

        init {
            txtNewsTitle = mView.findViewById<View>(R.id.txt_title) as TextView
            news_text = mView.findViewById<View>(R.id.txt_subtitle) as TextView
            news_text_long = mView.findViewById<View>(R.id.long_description) as TextView
            news_timedate = mView.findViewById<View>(R.id.txt_created_date) as TextView
            mViewPager = mView.findViewById<View>(R.id.viewpager) as ViewPager
            indicator = mView.findViewById<View>(R.id.indicator) as CirclePageIndicator
            newsListContainer = mView.findViewById(R.id.music_list_container)
            lin_categories_title =
                mView.findViewById(R.id.lin_categories_title)
            txt_cat_first =
                mView.findViewById(R.id.txt_cat_first)
        }
    }

    /**
     * Holds every view that any media layout may contain, each null when the inflated layout lacks
     * it, plus the per-row playback state: the ExoPlayer it owns, ready, playing and ad flags, the
     * ad data and the video URL. It acts as the AdsListner for its own skip buttons.
     */
    class musicViewHolder(val mView: View, sectionType: String?, boxWidth: Int, var conext: Context, var parentAdopter: HomeSectionItemAdaptor) :
        RecyclerView.ViewHolder(mView), AdsListner {
        var txt_title: TextView? = null
        var txt_subtitle: TextView? = null
        var txt_total_time: TextView? = null
        var txt_created_date: TextView? = null
        var item: Item? = null
        var play_icon_list: ImageButton? = null
        var mViewPager: ViewPager? = null
        var musicListContainer: RelativeLayout? = null
        var mainBackgroundView: RelativeLayout? = null
        var player_content_info: RelativeLayout? = null
        var backgroundImageView: ImageView? = null
        var rightChervon: ImageView? = null
        var gradientView: LinearLayout? = null
        var playerView: PlayerView? = null
        var imageView: ImageView? = null
        var btnVideoIcon: AppCompatImageView? = null
        var timerView: RelativeLayout? = null
        var catImageView: ImageView? = null
        var catImageViewContainer: LinearLayout? = null
        var videoImageSlider: RelativeLayout? = null
        var btnBox: LinearLayout? = null
        var btnImageIconBgImage: AppCompatImageView? = null
        var btnVideoIconBgImage: AppCompatImageView? = null
        var btnVideoIconContainer: RelativeLayout? = null
        var progressTracker: ProgressTracker? = null
        var skipAdsButtons: SkipAdsButtons? = null
        var itemAd: ItemAd? = null
        /**
         * True while the bound media is the pre-roll ad rather than the content.
         */
        var wasAdBeingPlayed = false
        var progressView: ProgressBar? = null
        var videoProgress: ProgressBar? = null
        var showLoading = true
        /**
         * Owned by this holder: set by bindVideoPlayer and nulled by releasePlayer.
         */
        var player: SimpleExoPlayer? = null
        var isPlaying = false
        /**
         * Cleared by releasePlayer; while false, a tap makes playPauseVideo rebuild the player.
         */
        var playerReady = false
        /**
         * The content video chosen by setupTheme for video podcast rows; stays empty otherwise.
         */
        var currentUrl = ""

        init {
            txt_title = mView.findViewById(R.id.txt_title)
            txt_subtitle = mView.findViewById(R.id.txt_subtitle)
            txt_total_time = mView.findViewById(R.id.txt_total_time)
            txt_created_date = mView.findViewById(R.id.txt_created_date)
            play_icon_list = mView.findViewById(R.id.play_icon_list)
            mViewPager = mView.findViewById(R.id.viewpager)
            musicListContainer = mView.findViewById(R.id.music_list_container)
            mainBackgroundView = mView.findViewById(R.id.mainBackgroundView)
            player_content_info = mView.findViewById(R.id.content_right)
            backgroundImageView = mView.findViewById(R.id.backgroundImageView)
            rightChervon = mView.findViewById(R.id.rightChervon)
            gradientView = mView.findViewById(R.id.bgGradient)
            playerView = mView.findViewById(R.id.playerView)
            imageView = mView.findViewById(R.id.imageView)
            btnVideoIcon = mView.findViewById(R.id.videoIcon)
            timerView = mView.findViewById(R.id.timerView)
            catImageView = mView.findViewById(R.id.catImage)
            catImageViewContainer =
                mView.findViewById(R.id.catImageViewContainer)
            videoImageSlider = mView.findViewById(R.id.videoImageSlider)
            // Audio podcast rows size the slider height from the box width minus 20 times the
            // integer part of the screen density: with boxWidth 768 and density 2.75 the height is
            // 768 - 2 * 20 = 728 pixels.
            if (sectionType == "audio_podcast") {
                val layoutParams =
                    videoImageSlider?.layoutParams
                if (layoutParams != null) layoutParams.height =
                    boxWidth - conext.resources.displayMetrics.density.toInt() * 20
                videoImageSlider?.layoutParams = layoutParams
            }
            btnBox = mView.findViewById(R.id.icon_box)
            btnImageIconBgImage =
                mView.findViewById(R.id.bgImageimageIcon)
            btnVideoIconBgImage =
                mView.findViewById(R.id.bgImagevideoIcon)
            btnVideoIconContainer =
                mView.findViewById(R.id.buttonContainer)
            progressView = mView.findViewById(R.id.progressView)
            videoProgress = mView.findViewById(R.id.videoProgress)
            skipAdsButtons = mView.findViewById(R.id.skipButtons)
        }

        /**
         * Stops progress updates, frees the ExoPlayer, clears the ready flag and the reference,
         * and shows the thumbnail again over the player area; safe to call when no player exists.
         */
        fun releasePlayer() {
            if (progressTracker != null) {
                progressTracker!!.purgeHandler()
            }
            if (player != null) {
                player!!.release()
            }
            playerReady = false
            player = null
            imageView?.visibility = View.VISIBLE
        }

        /**
         * Records the ad as played for this post before rebinding, so bindVideoPlayer now picks
         * the content instead of the ad.
         */
        override fun onCloseTapped() {
            val avd = AdHelper.getInstance(conext)
            avd.saveAdPlayedForThisPost(item?.postAdsId.toString())
            releasePlayer()
            parentAdopter.bindVideoPlayer(this)
        }

        /**
         * True only when the current media is the ad and AdHelper already records it as played for
         * this post, meaning a resume must rebuild the player with the content instead of
         * continuing the ad.
         */
        fun shouldResetPlayer(): Boolean {
            if (wasAdBeingPlayed) {
                if (AdHelper.getInstance(conext).isAdPlayedForThisPost(item?.postAdsId.toString())) {
                    return true
                }
            }
            return false
        }

        /**
         * Taps on the ad itself are ignored by this holder.
         */
        override fun onAdTapped() {}
    }

    /**
     * Progress of the app's audio player is not shown by this adapter.
     */
    override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) {}
    /**
     * On stop the fragment is told playback ended and the item is marked paused, with this adapter
     * passed along.
     */
    override fun onPlayStop(item: Item) {
        selfFragment.onPlayerStop()
        selfFragment.markListItemPause(item, this)
    }

    /**
     * Marks the item as playing in the fragment, passing this adapter.
     */
    override fun onPlayStart(item: Item) {
        selfFragment.markListItemPlay(item, this)
    }

    override fun onPlayPause(item: Item) {
        selfFragment.markListItemPause(item, this)
    }

    /**
     * Preparing is treated as playing, so the row shows the pause state before audio actually
     * starts.
     */
    override fun onPlayPreparing(item: Item) {
        super.onPlayPreparing(item)
        selfFragment.markListItemPlay(item, this)
    }

    private fun getClickListener(category: SubCategory): View.OnClickListener {
        return View.OnClickListener { }
    }
}
