/*
 * Binds a list of Item records into rows of one layout, looks up each item's Feed in FeedsModule
 * to colour the row by read state and to pass along with play taps, and shares an item's text and
 * first image through a system chooser. One of the two init overloads must run before any row is
 * created, because inflating and binding dereference context with !!. A full bind goes through
 * setupMusicView, while the partial payloads "play_pause" and "animate" only refresh the play icon
 * or run the highlight animation on the existing musicViewHolder. The live item list is handed to
 * the ItemInterface listener on every play tap, and each holder's player is paused when the row
 * leaves the window or is recycled.
 */
package com.telnodex.adaptors

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.SimpleExoPlayer
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.controls.PagerIndicator.CirclePageIndicator
import com.telnodex.controls.SnappyListner
import com.telnodex.controls.SnappyRecyclerView
import com.telnodex.db.FeedsModule
import com.telnodex.models.Feed
import com.telnodex.models.Item
import com.telnodex.models.ItemAd
import com.telnodex.models.SubCategory

class ItemAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When non-null, the category title row is hidden, and this id is used for the feed lookup of
     * items that carry no categoryid of their own.
     */
    private var subCatId: String? = null
    private var feedsModule: FeedsModule? = null
    private var context: Context? = null
    private var mItems: ArrayList<Item> = ArrayList()
    private var mInteractionListener: ItemInterface? = null
    /**
     * onCreateViewHolder inflates this layout for every row, whatever the view type.
     */
    private var music_layout_file: Int = R.layout.music_item
    private var news_layout_file: Int = R.layout.news_item
    private var video_layout_file: Int = R.layout.video_item
    /**
     * Set to true by the first init and taken from the caller by the second. It decides whether
     * the image pager, buttons container, separator and content_right are shown.
     */
    private var showPlayerControl: Boolean = false
    /**
     * Only the first init sets this, and every share path starts its chooser only through it, so
     * with the second init a share tap opens nothing.
     */
    private var curActivity: MainActivity? = null

    /**
     * Full setup for rows that react to taps. It stores the listener that receives play clicks and
     * the activity that launches the share chooser.
     */
    fun init(
        curActivity: MainActivity,
        ctx: Context,
        activity: ItemInterface,
        subCatId: String?,
        feedModule: FeedsModule
    ) {
        this.mInteractionListener = activity
        this.feedsModule = feedModule
        this.context = ctx
        this.subCatId = subCatId
        showPlayerControl = true
        this.curActivity = curActivity
    }

    /**
     * Display-only setup. mInteractionListener and curActivity stay null, so play and row taps do
     * nothing, and sharing builds an intent that is never launched.
     */
    fun init(
        ctx: Context,
        feedModule: FeedsModule,
        showPlayerControls: Boolean
    ) {
        this.feedsModule = feedModule
        this.context = ctx
        this.showPlayerControl = showPlayerControls
    }

    /**
     * getItemViewType returns 1 for every position, so each row gets the same layout and a
     * musicViewHolder bound to the adapter's context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(music_layout_file, parent, false)
        return musicViewHolder(view, context!!)
    }


    /**
     * Appends to the current list without notifying, so the caller must call a notify method for
     * the new rows to appear.
     */
    fun addItems(items: ArrayList<Item>) {
        this.mItems.addAll(items)
    }

    /**
     * The getter hands out the live list, so changes made through it change what the adapter
     * shows. The setter swaps the reference without notifying.
     */
    var items: ArrayList<Item>
        get() = this.mItems
        set(items) {
            this.mItems = items
        }

    /**
     * Replaces the list instead of clearing it, so a list handed out earlier, such as the one
     * given to playButtonClicked, keeps its contents. No notify is sent.
     */
    fun removeAllItems() {
        this.mItems = ArrayList()
    }

    /**
     * Only the first payload is checked. Any other payload, or an empty list, falls through to a
     * full rebind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val mholder = holder as musicViewHolder
        if (payloads.isNotEmpty() && payloads[0] == "play_pause") {
            this.updatePlayPause(mholder)
            return
        }
        if (payloads.isNotEmpty() && payloads[0] == "animate") {
            Log.d("ANIMMATE", "xxxxx")
            mholder.highlightCell()
            return
        }

        this.setupMusicView(mholder, position)

    }

    /**
     * Full bind without payloads, used for new rows and for rebinds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mholder = holder as musicViewHolder
        this.setupMusicView(mholder, position)
    }

    /**
     * Rebinds every view of the row from mItems[position] and installs click handlers that capture
     * this position and the feed found here, so the row must be rebound after items move.
     */
    fun setupMusicView(holder: musicViewHolder, position: Int) {
        holder.item = mItems[position]
        var padding = 0
        if (holder.sliderContainer != null) {
            // A reversed horizontal layout, so the first carousel entry sits at the right-hand end
            // and the list scrolls toward the left.
            holder.sliderContainer!!.setLayoutManager(
                LinearLayoutManager(
                    context,
                    LinearLayoutManager.HORIZONTAL,
                    true
                )
            )
        }


        // Left inset of 100dp in pixels. For example, a density of 2.0 gives 200px.
        padding = (100 * context!!.resources.displayMetrics.density).toInt()

        if (holder.sliderContainer != null)
            // The density is truncated before the multiplication, so at a density of 2.75 the
            // right padding is 7 * 2 = 14px rather than 19px.
            holder.sliderContainer!!.setPadding(
                padding,
                0,
                7 * (context!!.resources.displayMetrics.density).toInt(),
                0
            )


        if (holder.item != null) {

            var feed: Feed? = null
            // The item's own category takes precedence over the adapter's subCatId for the lookup.
            // If feedsModule is null, feed stays null.
            if (holder.item!!.categoryid != null) {
                feed = feedsModule?.fetchNewsFeedsInfo(holder.item!!.categoryid, holder.item!!.id)
            } else {
                feed = feedsModule?.fetchNewsFeedsInfo(subCatId, holder.item!!.id)
            }

            // A title that is null or only whitespace hides the view, so a row without a title
            // leaves no empty gap.
            if (holder.item!!.title == null || TextUtils.isEmpty(holder.item!!.title!!.trim())) {
                holder.txt_title?.setVisibility(View.GONE)
            } else {
                holder.txt_title?.setVisibility(View.VISIBLE)
                holder.txt_title?.setText(holder.item!!.title)
            }

            // Each CRLF is doubled to add a blank line between paragraphs. For example, "a\r\nb"
            // becomes "a\r\n\r\nb".
            var new_subtile = holder.item!!.subtitle.replace("\r\n", "\r\n\r\n")
            holder.txt_subtitle?.setText(new_subtile)

            // The type check below runs later, so it has the final say on whether txt_total_time
            // is shown, even when musicpath is null.
            if (holder.item!!.musicpath == null) {
                holder.play_icon_list?.setVisibility(View.GONE)
                holder.txt_total_time?.setVisibility(View.GONE)
            } else {
                holder.play_icon_list?.setVisibility(View.VISIBLE)
                holder.txt_total_time?.setVisibility(View.VISIBLE)
            }



            // Stream items have no creation date or duration to show. Every other type shows both,
            // filled from the item.
            if (holder.item!!.type == "stream") {
                holder.txt_created_date?.setVisibility(View.GONE)
                holder.txt_total_time?.setVisibility(View.GONE)
            } else {
                holder.txt_created_date?.setVisibility(View.VISIBLE)
                holder.txt_total_time?.setVisibility(View.VISIBLE)
                holder.txt_created_date?.setText(holder.item!!.createdDate)
                holder.txt_total_time?.setText(holder.item!!.musicduration)
            }



            holder.share_icon_footer?.setImageResource(R.drawable.share_btn_fade)
            // The listener receives the whole list, the position captured at bind time and the
            // feed, which is asserted non-null when the tap happens.
            holder.play_icon_list?.setOnClickListener {
                if (mInteractionListener != null) {
                    mInteractionListener!!.playButtonClicked(mItems, position, holder, feed!!)
                }
            }



            // A tap anywhere on the row behaves exactly like a tap on the play icon.
            holder.mView.setOnClickListener {
                if (mInteractionListener != null) {
                    mInteractionListener!!.playButtonClicked(mItems, position, holder, feed!!)
                }
            }


            // This also resets the background to the read colour. The read-state block below runs
            // afterwards, so its colour is the one that stays.
            updatePlayPause(holder)


            // Only a readStatus of 0 counts as unread. Any other value, and a null feed (because
            // feed?.readStatus is then null, which is not 0), gives the read colour.
            if (feed?.readStatus == 0) {
                holder.musicListContainer?.setBackgroundColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.background_blue_unread
                    )
                )
            } else if (feed?.readStatus != 0) {
                holder.musicListContainer?.setBackgroundColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.background_blue_color
                    )
                )
            }

            if (showPlayerControl) {

                // The image pager is shown only when images are globally enabled and the item has
                // at least one image. It gets a new ImagesAdaptor on every bind.
                if (Constants.imagesEnabled && holder.item!!.images != null && holder.item!!.images!!.size > 0) {
                    holder.mViewPager?.setVisibility(View.VISIBLE);
                    holder.indicator?.setVisibility(View.VISIBLE)
                    val adapter = ImagesAdaptor(context!!, holder.item!!.images, "musicHome")
                    holder.mViewPager?.setAdapter(adapter)
                    holder.indicator?.setViewPager(holder.mViewPager)
                    holder.indicator?.setRadius(5F)

                } else {
                    holder.mViewPager?.setVisibility(View.GONE);
                    holder.indicator?.setVisibility(View.GONE)
                }
                holder.btnsContainer?.setVisibility(View.VISIBLE)
                holder.bottomseperator?.setVisibility(View.VISIBLE)
            } else {
                holder.mViewPager?.setVisibility(View.GONE);
                holder.indicator?.setVisibility(View.GONE)
                holder.btnsContainer?.setVisibility(View.GONE)
                holder.bottomseperator?.setVisibility(View.GONE)
            }

            // Inside a single subcategory the category name adds nothing, so the label is shown
            // only in the mixed list where subCatId is null.
            if (subCatId != null) {
                holder.lin_categories_title!!.setVisibility(View.GONE)
            } else {
                holder.lin_categories_title!!.setVisibility(View.VISIBLE)
                holder.txt_cat_first!!.setText(holder.item!!.categoryName)
            }

            if (!showPlayerControl) {
                holder.content_right?.setVisibility(View.GONE)
            } else {
                holder.content_right?.setVisibility(View.VISIBLE)
            }


            // Shares the item bound at the moment of the tap, because holder.item is read inside
            // the handler.
            holder.shareIcon?.setOnClickListener {
                onShareTapped(holder.item!!)
            }

            // The carousel uses the same condition as the image pager above but ignores
            // showPlayerControl, so it can appear in display-only lists too.
            if (Constants.imagesEnabled && holder.item!!.images != null && holder.item!!.images!!.size > 0) {
                holder.sliderContainer?.setVisibility(View.VISIBLE)
                holder.sliderCounter?.setVisibility(View.VISIBLE)

                if (holder.sliderContainer != null) {


                    // The item's post-ad fields are bundled into an ItemAd for the carousel
                    // adapter, together with the images and this holder.
                    val ad = ItemAd(
                        holder.item!!.postAdsVideoUrl,
                        holder.item!!.postAdsSkip,
                        holder.item!!.postAdsTitle
                    )

                    val adapter = ItemCarsoelAdaptor(
                        holder.item!!,
                        ad,
                        holder.item!!.images!!, context!!, holder
                    )
                    holder.sliderContainer!!.setAdapter(adapter)
                }


                // Entries ending in .mp4 or .m3u8 are counted as videos and all other entries as
                // images.
                var totalImages =
                    holder.item!!.images!!.filter { !it.endsWith(".mp4") && !it.endsWith(".m3u8") }
                var totalVideos =
                    holder.item!!.images!!.filter { it.endsWith(".mp4") || it.endsWith(".m3u8") }


                var details = "";
                if (totalImages.size > 0) {
                    details = details + "" + totalImages.size + " \uf03e"
                }
                if (totalVideos.size > 0) {
                    details = details + "" + totalVideos.size + " \uf03e"
                }

                // The counter starts at the first entry out of all entries, videos included. For
                // example, 3 images and 1 video show "1/4".
                holder.setupData(1, holder.item!!.images!!.size)

            } else {
                holder.sliderContainer?.setVisibility(View.GONE)
                holder.sliderCounter?.setVisibility(View.GONE)
            }


        }
    }

    /**
     * Pausing here stops playback once the row scrolls off screen, even if the holder is not yet
     * recycled.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is musicViewHolder) {
            holder.player?.let {
                it.pause()
            }
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Pauses again before the holder is reused for another item, so the old media does not keep
     * playing under the new content.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is musicViewHolder) {
            holder.player?.let {
                it.pause()
            }
        }
        super.onViewRecycled(holder)
    }

    /**
     * Chooses the pause or play icon from item.itemPlaying, with a missing item counting as not
     * playing, and then restores the read background colour, which also ends the visible effect of
     * a highlight.
     */
    fun updatePlayPause(holder: musicViewHolder) {
        if (holder.item != null && holder.item!!.itemPlaying) {
            holder.play_icon_list?.setImageDrawable(context?.resources?.getDrawable(R.drawable.ic_btn_pause))
        } else {
            holder.play_icon_list?.setImageDrawable(context?.resources?.getDrawable(R.drawable.ic_playbtn))
        }
        holder.resetCellBackgroundColor()
    }


    private fun getClickListener(category: SubCategory): View.OnClickListener? {
        return View.OnClickListener {

        }
    }


    /**
     * Builds a plain-text share of title, subtitle and share_url. When the item has images, it
     * first loads the first image and attaches it before opening the chooser.
     */
    fun onShareTapped(item: Item) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.setType("text/plain")
        // The first pass turns the markup in title and subtitle into text. The second pass decodes
        // entities that were escaped twice, so "&amp;lt;" becomes "&lt;" and then "<".
        var newStr = Html.fromHtml("<p>" + item.title + ": " + item.subtitle + "</p>")

        newStr = Html.fromHtml(newStr.toString())

        var text = newStr.toString()

        // If context is null here, the image branch does nothing at all, and no chooser is opened.
        if (item.images != null && item.images!!.size > 0) {
            if (context != null) {
                // The image request carries the app's user-agent header from Constants.agent.
                var url = GlideUrl(
                    item.images!![0],
                    LazyHeaders.Builder().addHeader("user-agent", Constants.agent)
                        .build()
                )
                // Loading is asynchronous, so the chooser opens from the callbacks below, after
                // the tap has returned.
                Glide.with(context!!).asBitmap()
                    .load(url)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            val bmpUri = getBitmapFromView(resource)
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            sharingIntent.setType("*/*");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + item.share_url);
                            if (curActivity != null) {
                                curActivity!!.startActivity(
                                    Intent.createChooser(
                                        sharingIntent,
                                        "Share using"
                                    )
                                )
                            }


                        }

                        // Nothing to release, since the bitmap is used only once inside
                        // onResourceReady.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        // Without the image the text is shared alone.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + item.share_url)
                            curActivity?.startActivity(Intent.createChooser(sharingIntent, "Share using"))
                        }
                    })
            }


        } else {

            // Items without images skip the loading step and share the text and link at once.
            sharingIntent.setType("text/plain")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + item.share_url)
            if (curActivity != null) {
                curActivity!!.startActivity(Intent.createChooser(sharingIntent, "Share using"))
            }

        }


    }

    /**
     * Every call adds a new image titled "yiddish24" to the shared media store and returns its
     * content URI, or null when the store refuses it.
     */
    fun getBitmapFromView(bitmap: Bitmap): Uri? {
        return MediaStore.Images.Media.insertImage(
            context?.contentResolver,
            bitmap,
            "yiddish24",
            null
        )?.let { Uri.parse(it) }
    }


    /**
     * The count follows whatever list mItems currently references, so a reassigned list changes
     * the count only after a notify.
     */
    override fun getItemCount(): Int = mItems.size

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    /**
     * Implemented by the host passed to the first init. It receives the play taps from both the
     * row and the play icon.
     */
    interface ItemInterface {
        fun playButtonClicked(
            items: ArrayList<Item>,
            idx: Int,
            holder: musicViewHolder,
            feed: Feed
        )

    }

    /**
     * Looks up its child views once when created. Fields that are never found in init stay null,
     * and calls on them through ?. have no effect.
     */
    class musicViewHolder(val mView: View, var context: Context) :
        RecyclerView.ViewHolder(mView) {
        var txt_title: TextView? = null
        var txt_subtitle: TextView? = null
        var txt_total_time: TextView? = null
        var txt_created_date: TextView? = null
        var play_icon_list: ImageButton? = null
        var musicListContainer: LinearLayout? = null
        var share_icon_footer: ImageButton? = null
        var lin_categories_title: LinearLayout? = null
        var txt_cat_first: TextView? = null
        var player: SimpleExoPlayer? = null
        var content_right: LinearLayout? = null
        var mViewPager: ViewPager? = null
        var indicator: CirclePageIndicator? = null
        var shareIcon: ImageButton? = null
        var item: Item? = null
        var btnsContainer: RelativeLayout? = null
        var sliderContainer: SnappyRecyclerView? = null
        var sliderCounter: TextView? = null
        var bottomseperator: ImageView? = null



        /**
         * setupImageVideoSlider runs last because it needs sliderContainer to be looked up
         * already.
         */
        init {
            txt_title = mView.findViewById(R.id.txt_title)
            txt_subtitle = mView.findViewById(R.id.txt_subtitle)
            txt_total_time = mView.findViewById(R.id.txt_total_time)
            txt_created_date = mView.findViewById(R.id.txt_created_date)
            play_icon_list = mView.findViewById(R.id.play_icon_list)
            musicListContainer = mView.findViewById(R.id.music_list_container)
            lin_categories_title = mView.findViewById(R.id.lin_categories_title)
            txt_cat_first = mView.findViewById(R.id.txt_cat_first)
            content_right = mView.findViewById(R.id.content_right)
            shareIcon = mView.findViewById(R.id.btnShare)
            btnsContainer = mView.findViewById(R.id.btnsContainer)
            sliderContainer = mView.findViewById(R.id.news_image_view_list)
            sliderCounter = mView.findViewById(R.id.txt_Counter)
            this.context = context
            this.bottomseperator = mView.findViewById(R.id.bottomseperator)
            setupImageVideoSlider()
        }



        /**
         * Each snap of the carousel rewrites the counter with the index and total reported by the
         * listener.
         */
        fun setupImageVideoSlider() {
            sliderContainer?.setOnSnapLister(object : SnappyListner() {
                override fun onSnap(activeIndex: Int?, totalIndex: Int?) {
                    setupData(activeIndex, totalIndex)
                    Log.d("SNAPP", activeIndex.toString() + "--" + totalIndex.toString())
                }

            })
        }

        /**
         * Writes "active/total" with the active number in red. For example, 2 and 5 show "2/5"
         * with "2" in red. A null argument prints as "null", and the two-argument fromHtml is used
         * only on API 24 and above.
         */
        fun setupData(activeIndex: Int?, totalIndex: Int?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sliderCounter?.setText(
                    Html.fromHtml(
                        "<span style=\"color:#ff0000\">"
                                + activeIndex + "</span>" + "/" + totalIndex,
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )


            } else {
                sliderCounter?.setText(
                    Html.fromHtml(
                        "<span style=\"color:#ff0000\">"
                                + activeIndex + "</span>" + "/" + totalIndex
                    )
                )
            }
        }


        /**
         * Fades the row from the unread colour to the highlight colour over 800ms. The row then
         * stays highlighted until updatePlayPause or a rebind resets the colour.
         */
        fun highlightCell() {
            Log.d("ANIMMATE", "animating")
            var startColor: Int = ContextCompat.getColor(context!!, R.color.background_blue_unread)
            var endColor: Int = ContextCompat.getColor(context!!, R.color.color_highlight)
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor)
            colorAnimation.setDuration(800)
            colorAnimation.addUpdateListener { animator ->
                val animatedValue = animator.animatedValue as Int

                musicListContainer?.setBackgroundColor(animatedValue)

            }
            colorAnimation.start()
        }


        /**
         * Sets the read colour unconditionally. setupMusicView therefore applies the read-state
         * colour after calling this.
         */
        fun resetCellBackgroundColor() {
            var backgroudColor = ContextCompat.getColor(context, R.color.background_blue_color)
            musicListContainer?.setBackgroundColor(backgroudColor)
        }


    }
}
