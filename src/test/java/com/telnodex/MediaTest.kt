/*
 * Drives full-screen video and image ads, inline list and carousel videos with their pre-roll ads,
 * the full-screen slideshow, the bottom sheet and sharing under Robolectric. Every test calls
 * TestHost.start first and then runs against the local server that call provides. Item and ad
 * records come from that server's webservice.php through get and are parsed with Gson into the
 * app's own models, so the tests see the same data the app loads. Most tests then start
 * MainActivity and wait on looper-driven state with TestHost.waitFor before they assert. Several
 * tests read adRecorded after a pre-roll ends to see that ad 501 was stored as not yet expired.
 */
package com.telnodex

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.gson.Gson
import com.telnodex.Constants.Constants
import com.telnodex.activities.FullSlideshow
import com.telnodex.activities.MainActivity
import com.telnodex.activities.VideoAd
import com.telnodex.adaptors.FullItemCarsoelAdaptor
import com.telnodex.adaptors.HomeSectionItemAdaptor
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.adaptors.ItemCarsoelAdaptor
import com.telnodex.common.SkipAdsButtons
import com.telnodex.common.UserConfig
import com.telnodex.common.VideoFeedHelper
import com.telnodex.common.loadImageWithHeaders
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.FeedAdDb
import com.telnodex.fragments.FullScreenShow
import com.telnodex.fragments.Items
import com.telnodex.models.Item
import com.telnodex.models.ItemsResponse
import com.telnodex.models.SubCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/** Full screen ads, inline videos with their pre-roll ads, the slideshow, the bottom sheet, sharing. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Returns the raw text of one webservice.php action on the test server. query holds the action
     * name followed by its parameters joined with &, as in sorting&categoryId=21, and each caller
     * parses the text with Gson into the model it expects.
     */
    private fun get(query: String) = URL(TestHost.server.baseUrl() + "webservice.php?action=$query").readText()

    /**
     * True when the feed ad database holds ad 501 as not yet expired. The tests call it after a
     * pre-roll with adsId 501 has played through, to see that its viewing was stored.
     */
    private fun adRecorded(context: Context) = FeedAdDb(context, DatabaseHelper.getDBInstance(context)).isNotExpiredAd("501")

    /**
     * An ad of type 1 interrupts playing audio, keeps a second ad of that type from opening
     * straight away, starts muted, can't be closed before skipping is allowed, pauses along with
     * its screen, and hands playback back to the audio once it finishes.
     */
    @Test
    fun playableAdPausesAudioSkipsOnlyWhenAllowedAndResumes() {
        val player = TestHost.start()
        val activity = startMain()
        // The fifth item of subcategory 21's newest-first list is the audio that the ad has to
        // interrupt.
        val long = Gson().fromJson(get("sorting&categoryId=21&limit=10&start=0&column=created_date&order=desc"), ItemsResponse::class.java).result
        player.startAudio(arrayListOf(long[4]), 0)
        TestHost.waitFor("audio") { player.isPlaying() }
        // The ringer is silenced before the ad opens, and the ad's player is then expected to
        // start at volume 0 until a volume-up key raises it to 1.
        activity.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        // Asking for a type 1 ad while audio plays must start the VideoAd screen and pause the
        // audio.
        activity.loadVideoAds("1", player)
        TestHost.waitFor("ad opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoAd::class.java.name, intent.component!!.className)
        assertFalse(player.isPlaying())
        // A second request right after the first must start nothing within a second, because this
        // type was just shown.
        activity.loadVideoAds("1", player)
        TestHost.idle(1000)
        assertNull("a second ad of the type so soon", shadowOf(activity).nextStartedActivity)

        // The captured intent is replayed into a real VideoAd so that the ad screen itself can be
        // driven.
        val ad = Robolectric.buildActivity(VideoAd::class.java, intent).setup()
        val screen = ad.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.videoViewContainer).visibility)
        TestHost.waitFor("ad ready") { screen.findViewById<View>(R.id.loader).visibility == View.GONE }
        assertEquals(0f, screen.videoPlayer!!.volume)
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(1f, screen.videoPlayer!!.volume)
        val skip = screen.findViewById<SkipAdsButtons>(R.id.skipButtons)
        // Close is tapped before skipping is allowed, so the screen must stay open and the audio
        // must stay paused.
        skip.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(screen.isFinishing)
        assertFalse(player.isPlaying())
        ad.pause()
        assertFalse("the ad pauses with its screen", screen.videoPlayer!!.playWhenReady)
        ad.resume()
        // After the resume the ad plays to its end, and the screen then finishes on its own.
        TestHost.waitFor("the ad closes at its end") { screen.isFinishing }
        // Once the ad screen is torn down, the audio that was paused for it is expected to play
        // again.
        ad.pause().stop().destroy()
        TestHost.waitFor("audio resumed after the ad") { player.isPlaying() }
    }

    /**
     * Two due checks in a row for the same type must show two different ads of that type.
     */
    @Test
    fun dueAdChecksShowTheAdsOfATypeInTurn() {
        val player = TestHost.start()
        val activity = startMain()
        // Each of the two rounds resets the saved time for type 1 to 0 so that its interval counts
        // as passed, and each round has to start one ad screen.
        val shown = (1..2).map {
            UserConfig.getInstance(activity).saveTimeForVideoAdType("1", 0) // the type's interval has passed
            activity.loadVideoAds("1", player)
            TestHost.waitFor("ad $it") { shadowOf(activity).peekNextStartedActivity() != null }
            shadowOf(activity).nextStartedActivity
        }
        // The ad is read back from each intent's item extra. Different links show that the second
        // request picked the next ad rather than repeating the first.
        val links = shown.map { Gson().fromJson(it.getStringExtra("item"), com.telnodex.models.VideoAd::class.java).adLink }
        assertNotEquals(links[0], links[1])
        // The second ad of the turn is an image ad, so the screen shows adImage.
        val second = Robolectric.buildActivity(VideoAd::class.java, shown[1]).setup().get()
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.adImage).visibility)
    }

    /**
     * An image ad counts down only while its screen is resumed, opens its link on a tap and
     * finishes when the time runs out.
     */
    @Test
    fun imageAdCountsDownAcrossPauseAndOpensItsLink() {
        val player = TestHost.start()
        // The second type 1 ad from the server is turned back into JSON, which is the form of the
        // item extra that VideoAd reads.
        val item = Gson().toJson(Gson().fromJson(get("videoads&video_type=1"), com.telnodex.models.VideoAdResponse::class.java).result[1])
        val ad = Robolectric.buildActivity(VideoAd::class.java, Intent().putExtra("item", item)).setup()
        val screen = ad.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.adImage).visibility)
        screen.player = player
        // An empty grant array, which is what an interrupted permission request returns, must
        // leave no call listener registered.
        screen.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), IntArray(0))
        assertNull("no call listener without the permission", shadowOf(screen.getSystemService(TelephonyManager::class.java)).lastTelephonyCallback)
        // The main looper clock is moved forward by hand, so the countdown can be measured
        // exactly.
        val clock = shadowOf(Looper.getMainLooper())
        clock.idleFor(Duration.ofSeconds(3))
        val left = screen.leftTimer
        // After 3 s the time left lies between 26 and 28 s. That fits a countdown of about 30 s,
        // with room for the tick granularity.
        assertTrue(left in 26000L..28000L)
        ad.pause()
        clock.idleFor(Duration.ofSeconds(2))
        // Two seconds of clock time while paused must leave leftTimer unchanged.
        assertEquals(left, screen.leftTimer)
        ad.resume()
        // Tapping the bottom text starts an activity whose data is the ad's link.
        screen.findViewById<View>(R.id.bottomText).performClick()
        assertEquals("http://example.org/visit", shadowOf(screen).nextStartedActivity.dataString)
        // With left at 27000, for example, idling 26000 ms leaves the screen open, and 2000 ms
        // more passes the end so the screen finishes.
        clock.idleFor(Duration.ofMillis(left - 1000))
        assertFalse(screen.isFinishing)
        clock.idleFor(Duration.ofSeconds(2))
        assertTrue(screen.isFinishing)
    }

    /**
     * In a carousel row, the video slide plays the post's pre-roll first and then the post.
     * Releasing the player stops progress updates, and a fling updates the slide counter.
     */
    @Test
    fun carouselVideoPlaysThePostAdFirstThenThePost() {
        val player = TestHost.start()
        val activity = startMain()
        // Opens subcategory 31, whose list is expected to hold four items, one of them item 131
        // with two slides.
        activity.SubbCategoryFragment(SubCategory("31", "Video Shows", null, false))
        TestHost.waitFor("items") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() == 4 }
        val list = activity.findViewById<RecyclerView>(R.id.subCategoryView)
        val index = (list.adapter as ItemAdaptor).items.indexOfFirst { it.id == "131" }
        list.scrollToPosition(index)
        TestHost.waitFor("row") { list.findViewHolderForAdapterPosition(index) != null }
        val row = list.findViewHolderForAdapterPosition(index) as ItemAdaptor.musicViewHolder
        // The counter reads position over total, here slide 1 of 2.
        assertEquals("1/2", row.sliderCounter!!.text.toString())
        val slides = row.sliderContainer!!
        TestHost.waitFor("slides") { slides.findViewHolderForAdapterPosition(0) != null }
        val video = slides.findViewHolderForAdapterPosition(0) as ItemCarsoelAdaptor.CarouselItemViewHolder
        // The first tap starts the pre-roll. The second tap comes before the ad is ready, and the
        // player made by the first tap is then expected to be idle.
        video.videoBtn!!.performClick()
        val first = video.player!!
        video.videoBtn!!.performClick() // again before the ad is ready
        assertEquals(Player.STATE_IDLE, first.playbackState)
        assertTrue(video.wasAdsBeingPlayed)
        assertEquals(View.VISIBLE, video.skipAdsButtons!!.visibility)
        // Waits until the ad has ended and the post is ready. At that point the ad is recorded,
        // the post's player is the one held in Constants.videoPlayer and the audio player is
        // stopped.
        TestHost.waitFor("the ad ends and the post plays") { !video.wasAdsBeingPlayed && video.playerReady }
        assertTrue(adRecorded(activity))
        assertTrue(Constants.videoPlayer === video.player)
        assertFalse(player.isPlaying())
        // A seek to the start must bring the post back to READY.
        video.player!!.seekTo(0)
        TestHost.waitFor("ready again after a seek") { video.player!!.playbackState == Player.STATE_READY }
        video.releasePlayer() // as leaving the window does
        // Progress is reset to 0 by hand. A released player that still updated it would move it
        // within the next 1.5 s.
        video.videoProgress!!.progress = 0
        TestHost.idle(1500)
        assertEquals("no progress after the release", 0, video.videoProgress!!.progress)
        assertEquals(View.VISIBLE, video.imageView!!.visibility)
        // After a fling the counter shows the layout manager's last visible position over the
        // total of 2.
        slides.fling(2000, 0)
        assertEquals("${(slides.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findLastVisibleItemPosition()}/2", row.sliderCounter!!.text.toString())
    }

    /**
     * A video row in the home footer plays a pre-roll with a countdown from 3 and then the post. A
     * tap pauses the post, and the row still plays after it has been rebound.
     */
    @Test
    fun videoPodcastRowPlaysAdWithCountdownThenPost() {
        TestHost.start()
        val activity = startMain()
        // The footer's second section holds the video rows, and its first row is item 131.
        val footer = activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)
        TestHost.waitFor("video section") { footer.findViewHolderForAdapterPosition(1) != null }
        val rows = footer.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RecyclerView>(R.id.sectionItems)
        TestHost.waitFor("rows") { rows.findViewHolderForAdapterPosition(0) != null }
        val row = rows.findViewHolderForAdapterPosition(0) as HomeSectionItemAdaptor.musicViewHolder
        assertEquals("131", row.item!!.id)
        row.play_icon_list!!.performClick()
        val first = row.player!!
        row.play_icon_list!!.performClick() // again while it loads
        assertEquals(Player.STATE_IDLE, first.playbackState)
        assertTrue(row.wasAdBeingPlayed)
        assertEquals(View.VISIBLE, row.skipAdsButtons!!.visibility)
        assertEquals("3", row.skipAdsButtons!!.findViewById<TextView>(R.id.text_counter).text)
        // The condition taps play as soon as the post is playing, so that tap lands during
        // playback and has to pause it.
        TestHost.waitFor("the ad ends, the post plays and a tap pauses it") {
            (!row.wasAdBeingPlayed && row.playerReady && row.isPlaying).also { if (it) row.play_icon_list!!.performClick() }
        }
        assertTrue(adRecorded(activity))
        assertFalse(row.player!!.playWhenReady)
        // The rows are rebound and laid out again, and a tap on the freshly bound holder must play
        // the post again.
        rows.adapter!!.notifyDataSetChanged() // the rows are recycled and bound again
        rows.relayout()
        val again = rows.findViewHolderForAdapterPosition(0) as HomeSectionItemAdaptor.musicViewHolder
        again.play_icon_list!!.performClick()
        TestHost.waitFor("the post plays again") { again.isPlaying }
    }

    /**
     * News rows must show their own item's text after they are rebound, not text left over from
     * another row.
     */
    @Test
    fun newsRowsKeepTheirOwnTextWhenBoundAgain() {
        TestHost.start()
        val activity = startMain()
        val footer = activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)
        TestHost.waitFor("news section") { footer.findViewHolderForAdapterPosition(0) != null }
        val rows = footer.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.sectionItems)
        // Rebinding before reading makes a holder that kept a previous row's text fail the prefix
        // check below.
        rows.adapter!!.notifyDataSetChanged()
        rows.relayout()
        val shown = (0 until rows.count()).mapNotNull { rows.findViewHolderForAdapterPosition(it) as? HomeSectionItemAdaptor.newsItemHolder }
        assertTrue(shown.size > 5)
        // The text of each row, with any trailing " ..." removed, must be a prefix of that row's
        // own long description.
        shown.forEach { assertTrue(it.item!!.longDescription!!.startsWith(it.news_text!!.text.removeSuffix(" ...").toString())) }
    }

    /**
     * The slideshow opens at position 1, a video slide with a 3 s skippable pre-roll for ad 501.
     * The slide shows its skip view and the close button stays hidden until the post plays, and
     * close then finishes the screen.
     */
    @Test
    fun slideshowShowsFromPositionWithAdFirstAndCloses() {
        TestHost.start()
        val base = TestHost.server.baseUrl() + "media/"
        // Two slides are passed in: an image and a video. The post ad extras describe the pre-roll
        // that the video slide plays first.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), FullSlideshow::class.java)
            .putStringArrayListExtra("images", arrayListOf(base + "p1.png", base + "ad.mp4"))
            .putExtra("POS", 1).putExtra("postAdurl", base + "ad.mp4").putExtra("postAdSkipSeconds", "3")
            .putExtra("postAdTitle", "Ad").putExtra("adsId", "501").putExtra("adPlaying", false).putExtra("duration", 500L)
        val screen = Robolectric.buildActivity(FullSlideshow::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.slideshowList)
        assertEquals(2, list.count())
        TestHost.waitFor("video slide") { list.findViewHolderForAdapterPosition(1) != null }
        val slide = list.findViewHolderForAdapterPosition(1)!!.itemView
        // Close is looked up among the direct children of the content root, so a view with the
        // same id deeper inside a slide can't match.
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val close = (0 until root.childCount).map { root.getChildAt(it) }.first { it.id == R.id.btnClose } as ImageView
        assertEquals(View.VISIBLE, slide.findViewById<View>(R.id.skipView).visibility)
        assertEquals(View.GONE, close.visibility)
        TestHost.waitFor("the post after its ad") { close.visibility == View.VISIBLE && slide.findViewById<View>(R.id.skipView).visibility == View.GONE }
        assertTrue(adRecorded(screen))
        close.performClick()
        assertTrue(screen.isFinishing)
    }

    /**
     * When slide 0's ad ends while another slide is shown, coming back to slide 0 finds the ad's
     * player idle and the post set to start from 0.
     */
    @Test
    fun slideshowSwitchesToThePostWhenItsAdEndedOffScreen() {
        TestHost.start()
        val base = TestHost.server.baseUrl() + "media/"
        // Going through s/.. makes the post's URL differ as text from the ad's URL, while it still
        // resolves to the same file.
        val post = base + "s/../ad.mp4"
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), FullSlideshow::class.java)
            .putStringArrayListExtra("images", arrayListOf(post, base + "ad.mp4"))
            .putExtra("postAdurl", base + "ad.mp4").putExtra("postAdSkipSeconds", "3").putExtra("adsId", "501")
        val screen = Robolectric.buildActivity(FullSlideshow::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.slideshowList)
        fun slide(i: Int) = list.findViewHolderForAdapterPosition(i) as FullItemCarsoelAdaptor.FullCarouselItemViewHolder?
        TestHost.waitFor("the ad plays") { (slide(0)?.playerView?.player?.currentPosition ?: 0) > 300 }
        // The ad has played past 300 ms by now. The list then moves to slide 1 while this ad
        // finishes away from view, which the wait on adRecorded detects.
        val ad = slide(0)!!.playerView!!.player!!
        list.scrollToPosition(1)
        list.relayout()
        TestHost.waitFor("the next slide's ad ends") { adRecorded(screen) }
        list.scrollToPosition(0)
        list.relayout()
        // Back on slide 0, the ad's player is idle and the post's saved position is 0.
        assertEquals(Player.STATE_IDLE, ad.playbackState)
        assertEquals(0, VideoFeedHelper.getInstance(screen).getLastPos(post))
    }

    /**
     * A slide holder that comes back from the pool plays the URL it was last bound to.
     */
    @Test
    fun slideshowPlaysTheUrlARecycledSlideIsBoundTo() {
        TestHost.start()
        val base = TestHost.server.baseUrl() + "media/"
        // Nine slides: the ad URL first and then eight copies of the s/.. form, so slide 8's URL
        // differs as text from slide 0's.
        val slides = arrayListOf(base + "ad.mp4") + List(8) { base + "s/../ad.mp4" }
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), FullSlideshow::class.java).putStringArrayListExtra("images", ArrayList(slides))
        val screen = Robolectric.buildActivity(FullSlideshow::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.slideshowList)
        TestHost.waitFor("the first slide plays") { (list.findViewHolderForAdapterPosition(0) as FullItemCarsoelAdaptor.FullCarouselItemViewHolder?)?.playerReady == true }
        val first = list.findViewHolderForAdapterPosition(0) as FullItemCarsoelAdaptor.FullCarouselItemViewHolder
        // Two slides stay cached, so the first holder comes back from the pool for slide 8.
        for (i in 2..8 step 2) { list.scrollToPosition(i); list.relayout() }
        // The first holder is reused for slide 8, and its player must carry slide 8's URL rather
        // than keep slide 0's media.
        assertSame(first, list.findViewHolderForAdapterPosition(8))
        assertEquals(slides[8], (first.playerView!!.player as SimpleExoPlayer).currentMediaItem!!.playbackProperties!!.uri.toString())
    }

    /**
     * A view that gets a slow network load and then a fast memory load must end up showing the
     * later request.
     */
    @Test
    fun anImageViewShowsTheLastUrlLoadedIntoIt() {
        TestHost.start()
        val activity = startMain()
        val base = TestHost.server.baseUrl() + "media/"
        // Loads bg1 once so that it sits in memory for the later request.
        val loaded = ImageView(activity).apply { loadImageWithHeaders(base + "bg1.png") }
        TestHost.waitFor("image") { loaded.drawable != null }
        val view = ImageView(activity)
        view.loadImageWithHeaders(base + "s/../ad2.png") // from the network
        view.loadImageWithHeaders(base + "bg1.png") // at once from memory
        // A separate view loads the same network image. Once that slower load has finished, the
        // first view's network result has had time to arrive as well.
        val slower = ImageView(activity).apply { loadImageWithHeaders(base + "s/../ad2.png") }
        TestHost.waitFor("the network load") { slower.drawable != null }
        // The view must still show bg1's bitmap, so the late network result did not overwrite the
        // later request.
        assertSame((loaded.drawable as BitmapDrawable).bitmap, (view.drawable as BitmapDrawable).bitmap)
    }

    /**
     * The bottom sheet opens at full height and sets bottomSheetShown. Pausing the activity stops
     * the shared video, clears the flag and releases the orientation.
     */
    @Test
    fun bottomSheetOpensFullHeightAndPausesVideo() {
        TestHost.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        FullScreenShow().show(activity.supportFragmentManager, "sheet")
        TestHost.idle(500)
        val sheet = activity.supportFragmentManager.findFragmentByTag("sheet") as FullScreenShow
        assertTrue(sheet.dialog!!.isShowing)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, sheet.dialog!!.findViewById<View>(R.id.design_bottom_sheet).layoutParams.height)
        assertTrue(Constants.bottomSheetShown)
        // A playing player in Constants.videoPlayer plus a landscape request set up a full-screen
        // video. Pausing the activity must undo all of this.
        val video = SimpleExoPlayer.Builder(activity).build()
        video.playWhenReady = true
        Constants.videoPlayer = video
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        controller.pause()
        assertFalse(video.playWhenReady)
        assertFalse(Constants.bottomSheetShown)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        video.release()
    }

    /**
     * Sharing from a list row sends "title: subtitle" as text along with the first image as a
     * MediaStore stream.
     */
    @Test
    fun shareFromARowSendsTextAndFirstImage() {
        TestHost.start()
        val activity = startMain()
        activity.SubbCategoryFragment(SubCategory("12", "Local News", null, false))
        TestHost.waitFor("items") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() > 0 }
        val list = activity.findViewById<RecyclerView>(R.id.subCategoryView)
        val item = (list.adapter as ItemAdaptor).items[0]
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnShare).performClick()
        TestHost.waitFor("chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(item.title + ": " + item.subtitle))
        val image = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is attached as a MediaStore content URI that can be opened and read as
        // non-empty data.
        assertEquals(MediaStore.AUTHORITY, image.authority)
        assertTrue(activity.contentResolver.openInputStream(image)!!.use { it.readBytes() }.isNotEmpty())
    }

    /**
     * An item with no images is shared as text only, ending with its share URL.
     */
    @Test
    fun shareSendsTheItemAsText() {
        TestHost.start()
        val activity = startMain()
        // A bare adaptor with a play callback that does nothing is enough to bind one row and call
        // onShareTapped.
        val adaptor = ItemAdaptor()
        adaptor.init(activity, activity, object : ItemAdaptor.ItemInterface {
            override fun playButtonClicked(items: ArrayList<Item>, idx: Int, holder: ItemAdaptor.musicViewHolder, feed: com.telnodex.models.Feed) {}
        }, null, com.telnodex.db.FeedsModule(activity))
        val item = Gson().fromJson(get("getItemDetail&itemId=105"), com.telnodex.models.ItemDetail::class.java).result
        // Renaming the images key in the JSON makes Gson leave the item's images unset, which
        // yields a text-only item.
        val textOnly = Gson().fromJson(Gson().toJson(item).replace("\"images\"", "\"noImages\""), Item::class.java)
        adaptor.items = arrayListOf(textOnly)
        val row = adaptor.onCreateViewHolder(FrameLayout(activity), 1) as ItemAdaptor.musicViewHolder
        adaptor.onBindViewHolder(row, 0)
        // Without images the slider is hidden.
        assertEquals(View.GONE, row.sliderContainer!!.visibility)
        adaptor.onShareTapped(textOnly)
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text begins with "title: subtitle" and ends with the share URL on a line of its own.
        assertTrue(text.startsWith(item.title + ": " + item.subtitle) && text.endsWith("\n" + item.share_url))
    }
}
