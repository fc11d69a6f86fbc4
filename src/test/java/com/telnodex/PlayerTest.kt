/*
 * Drives the QWPlayer audio service the way the item lists, the player bar, media buttons,
 * notification actions and the player screen do, under Robolectric against the test server.
 * listener logs each state callback as a short string in events. onStart lets a test run one
 * action once, at the first start callback that arrives while the player reports playing. Tests
 * that register listener assign player from TestHost.start first, because onPlayStart reads it.
 * items and openItems load the same newest-first lists the app shows.
 */
package com.telnodex

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.gson.Gson
import com.telnodex.Constants.Constants
import com.telnodex.activities.MainActivity
import com.telnodex.activities.PlayerActivity
import com.telnodex.activities.VideoAd
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.db.FeedsModule
import com.telnodex.fragments.Items
import com.telnodex.models.Item
import com.telnodex.models.ItemsResponse
import com.telnodex.models.SubCategory
import com.telnodex.player.NotificationEventReceiver
import com.telnodex.player.PlayerStateListner
import com.telnodex.player.QWPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The audio player service, as the lists and the player screen drive it. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Callbacks in the order they arrived, as "prep id", "start id", "pause id", "stop id" or
     * "progress" with two times. The tests match on these entries and clear the list between
     * phases.
     */
    private val events = ArrayList<String>()
    /**
     * Each test sets this from TestHost.start, and it has to be set before listener receives a
     * start callback.
     */
    private lateinit var player: QWPlayer
    /** Runs once when an item plays: Robolectric's audio output takes the data at once, so an
     * item runs through within a step of the looper, and checks of a playing item go here. */
    private var onStart: ((Item) -> Unit)? = null
    private val listener = object : PlayerStateListner {
        override fun onPlayStop(item: Item) { events.add("stop " + item.id) }
        // onStart is taken and cleared before it is invoked, so a handler that sets a new onStart
        // keeps it. A start callback that arrives while not playing leaves the handler waiting.
        override fun onPlayStart(item: Item) {
            events.add("start " + item.id)
            if (player.isPlaying()) onStart?.also { onStart = null }?.invoke(item)
        }
        override fun onPlayPause(item: Item) { events.add("pause " + item.id) }
        override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) { events.add("progress $duration $durationReverse") }
        override fun onPlayPreparing(item: Item) { events.add("prep " + item.id) }
    }

    /**
     * Up to 10 items of a subcategory, newest first, parsed from the server's sorting action.
     */
    private fun items(sub: String): ArrayList<Item> = Gson().fromJson(URL(TestHost.server.baseUrl() +
        "webservice.php?action=sorting&categoryId=$sub&limit=10&start=0&column=created_date&order=desc").readText(), ItemsResponse::class.java).result

    /**
     * Opens the subcategory in MainActivity and returns its list once that list has rows.
     */
    private fun openItems(activity: MainActivity, sub: String): RecyclerView {
        activity.SubbCategoryFragment(SubCategory(sub, "Sub", null, false))
        TestHost.waitFor("items") { activity.screen() is Items && activity.findViewById<RecyclerView>(R.id.subCategoryView).count() > 0 }
        return activity.findViewById(R.id.subCategoryView)
    }

    /** A headset button press: the system hands the key's down and up to the player's media session. */
    private fun press(keyCode: Int) {
        // Reads the service's private mediaSession by reflection.
        val session = QWPlayer::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(player) as MediaSessionCompat
        // dispatchMediaButton isn't public, so it is invoked by reflection with a system UI
        // caller, uid 1000, the way the system passes on a headset key.
        val dispatch = MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java).apply { isAccessible = true }
        // Sends a down and then an up, which together make one press.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dispatch.invoke(session.mediaSession,
            RemoteUserInfo("com.android.systemui", 1, 1000), Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode)))
    }

    /**
     * The resource id the play button's drawable was created from, which tells the play icon and
     * the pause icon apart.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<ImageButton>(R.id.play_icon_list).drawable).createdFromResId

    /**
     * Tapping a row plays item 123 and a second tap pauses it. The row icon, the player bar and
     * the feed's read state follow, and a media play key resumes from the paused position.
     */
    @Test
    fun rowPlaysPausesAndResumes() {
        player = TestHost.start()
        player.registerListener(listener)
        val activity = startMain()
        val list = openItems(activity, "21")
        val row = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        var playingIcon = 0
        // At the first playing start, the list is laid out again so the row's pause icon can be
        // read, and then the row is tapped to pause.
        onStart = {
            list.relayout()
            playingIcon = icon(row())
            row().findViewById<View>(R.id.play_icon_list).performClick()
        }
        row().findViewById<View>(R.id.play_icon_list).performClick()
        TestHost.waitFor("played and paused") { events.contains("pause 123") }
        assertEquals(R.drawable.ic_btn_pause, playingIcon)
        assertEquals(listOf("prep 123", "start 123"), events.take(2))
        assertFalse(player.isPlaying())
        list.relayout()
        assertEquals(R.drawable.ic_playbtn, icon(row()))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playerBar).visibility)
        assertEquals(player.activeAudio!!.title, activity.findViewById<TextView>(R.id.playerBarTitle).text)
        // Playing marks the feed of item 123 in subcategory 21 as read and expanded.
        val feed = FeedsModule(activity).fetchNewsFeedsInfo("21", "123")
        assertEquals(1, feed.readStatus)
        assertTrue(feed.IsExpand)
        // A media play key has to resume at or after this position. The position is read in
        // onStart while the item is playing.
        val paused = player.getResumePosition()
        var resumedAt = -1L
        onStart = { resumedAt = player.mediaPlayer!!.currentPosition }
        Constants.handleMediaEvents(android.view.KeyEvent.KEYCODE_MEDIA_PLAY, player)
        TestHost.waitFor("resumed") { resumedAt >= 0 }
        assertTrue(resumedAt >= paused)
        // A progress line holds two times under ten seconds, the first of them with a minus sign.
        TestHost.waitFor("progress") { events.any { it.matches(Regex("progress -0:0\\d 0:0\\d")) } }
    }

    /**
     * On a fresh install, the first row of the home footer's fourth section plays item 135.
     */
    @Test
    fun homeAudioRowPlaysOnAFreshInstall() {
        player = TestHost.start()
        val activity = startMain()
        val footer = activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)
        // Keeps scrolling the footer toward position 3 until that section's holder exists.
        TestHost.waitFor("Talks section") { footer.findViewHolderForAdapterPosition(3) != null || run { footer.scrollToPosition(3); false } }
        val rows = footer.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<RecyclerView>(R.id.sectionItems)
        TestHost.waitFor("rows") { rows.findViewHolderForAdapterPosition(0) != null }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.play_icon_list).performClick()
        TestHost.waitFor("the row plays") { player.activeAudio?.id == "135" && player.isPlaying() }
    }

    /**
     * Starting with a single item loads the rest of the list, advances on its own, and skips
     * forward and back by one.
     */
    @Test
    fun queueLoadsMoreSkipsAndAdvances() {
        player = TestHost.start()
        player.registerListener(listener)
        val all = items("21")
        // Starting from one item, the queue grows to the same 5 items in the server's order.
        player.startAudio(arrayListOf(all[0]), 0)
        TestHost.waitFor("next page loaded") { player.getAudios().size == 5 }
        assertEquals(all.map { it.id }, player.getAudios().map { it.id })
        // With no input the first item ends and the second plays. Next then moves to the third and
        // previous back to the second.
        TestHost.waitFor("auto-advance") { player.activeAudio?.id == all[1].id && player.isPlaying() }
        player.skipToNext()
        TestHost.waitFor("next") { player.activeAudio?.id == all[2].id && player.isPlaying() }
        player.skipToPrevious()
        TestHost.waitFor("previous") { player.activeAudio?.id == all[1].id && player.isPlaying() }
    }

    /**
     * A seek while paused stays paused. Item 124's position is saved and later restored with one
     * seek, while a stream keeps neither a position nor a speed change.
     */
    @Test
    fun positionIsSavedAndRestoredButNotForStreams() {
        player = TestHost.start()
        val long = items("21").first { it.id == "124" }
        player.registerListener(listener)
        // Pausing at the first start holds item 124 before the seek.
        onStart = { player.pauseMedia() }
        player.startAudio(arrayListOf(long), 0)
        TestHost.waitFor("held") { events.contains("pause 124") }
        events.clear()
        player.seekandStart(6000)
        TestHost.waitFor("at 6 s") { player.mediaPlayer!!.currentPosition == 6000L && player.mediaPlayer!!.playbackState == Player.STATE_READY }
        // A seek while paused stays paused, and a resume goes on from where the seek went.
        assertFalse(events.contains("start 124"))
        // While paused, the foreground notification isn't ongoing, so it can be dismissed.
        assertEquals(0, shadowOf(player).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(6000, player.getResumePosition())
        // Switching to stream item 139 of subcategory 41 saves 6000 ms as the last position of
        // item 124.
        val stream = items("41").first { it.id == "139" }
        player.startAudio(arrayListOf(stream), 0)
        assertEquals(6000, FeedsModule(RuntimeEnvironment.getApplication()).getLastPos("21", "124"))
        TestHost.waitFor("stream plays") { player.isPlaying() }
        // On the stream a speed change is ignored and the speed stays 1.
        player.setSpeed(2f)
        assertEquals(1f, player.mediaPlayer!!.playbackParameters.speed)
        // Starting 124 again restores its saved position, and the listener counts the seeks that
        // follow.
        player.startAudio(arrayListOf(long), 0)
        val seeks = ArrayList<Long>()
        player.mediaPlayer!!.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(new.positionMs)
            }
        })
        TestHost.waitFor("restored") { seeks.isNotEmpty() }
        // The saved offset is added to the position at the first READY, which is about 0.
        assertTrue(seeks.single() in 6000L..7000L)
        // For an item that isn't a stream, speed changes apply again.
        player.setSpeed(1.5f)
        assertEquals(1.5f, player.mediaPlayer!!.playbackParameters.speed)
    }

    /**
     * The notification offers previous, pause and next. Its actions, the noisy broadcast and the
     * remove receiver all reach the service.
     */
    @Test
    fun notificationActionsReachTheService() {
        player = TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        player.startAudio(items("21"), 0)
        TestHost.waitFor("playing") { player.isPlaying() }
        val notification = shadowOf(player).lastForegroundNotification
        assertEquals(listOf("previous", "pause", "next"), notification.actions.map { it.title.toString() })
        // The actions are fed straight to onStartCommand, in the same way the notification's
        // intents reach the service.
        player.onStartCommand(Intent(player.getACTION_PAUSE()), 0, 1)
        assertFalse(player.isPlaying())
        player.onStartCommand(Intent(player.getACTION_NEXT()), 0, 1)
        // Next moves from the first item to item 127.
        TestHost.waitFor("next") { player.activeAudio?.id == "127" && player.isPlaying() }
        // The becoming-noisy broadcast, which the system sends when audio output is about to
        // switch to the speaker, pauses playback.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        TestHost.waitFor("noisy pauses") { !player.isPlaying() }
        player.onStartCommand(Intent(player.getACTION_PLAY()), 0, 1)
        TestHost.waitFor("resumed") { player.isPlaying() }
        // The receiver, given the remove extra, starts the service with the stop action.
        NotificationEventReceiver().onReceive(app, Intent().putExtra("com.telnodex.play.remove", 101))
        assertEquals(player.getACTION_STOP(), shadowOf(app).nextStartedService.action)
    }

    /**
     * A seek broadcast before any audio is harmless, one media key press skips exactly one item,
     * and starting a new item retitles the notification.
     */
    @Test
    fun mediaKeySkipsOnceAndANewItemRetitlesTheNotification() {
        player = TestHost.start()
        // A seek that comes before any audio has nothing to move.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("QWPLAYER_SEEK_TO").putExtra("seek_to", 5000))
        // Running the looper delivers the seek broadcast while nothing is loaded yet.
        shadowOf(Looper.getMainLooper()).idle()
        val all = items("21")
        player.startAudio(all, 0)
        TestHost.waitFor("playing") { player.isPlaying() }
        // One press, down and up, must move exactly one item forward, to all[1].
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        TestHost.waitFor("next") { player.isPlaying() }
        assertEquals(all[1].id, player.activeAudio?.id)
        // Restarting the list at index 3 puts that item's title on the notification.
        player.startAudio(all, 3)
        TestHost.waitFor("new item") { player.isPlaying() }
        assertEquals(all[3].title, shadowOf(player).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    /**
     * The player bar opens PlayerActivity for the held item. The screen shows the title, runs the
     * ad check and widens the speed choices once playing, and its next and close buttons drive the
     * service.
     */
    @Test
    fun playerScreenShowsAndControlsTheItem() {
        player = TestHost.start()
        val activity = startMain()
        val all = items("21")
        player.registerListener(listener)
        onStart = { player.pauseMedia() }
        // The queue is all[4] and then all[0], held paused at item 124, which is all[4].
        player.startAudio(arrayListOf(all[4], all[0]), 0)
        TestHost.waitFor("held") { events.contains("pause 124") }
        activity.findViewById<View>(R.id.playerBar).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // Setting timeForAdOne to 0 makes the ad due. Opening the screen then starts a VideoAd and
        // stores a new time.
        Constants.timeForAdOne = 0
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val view = screen.get()
        assertEquals(all[4].title, view.findViewById<TextView>(R.id.textTitle).text)
        // The seek bar's max is 12, and while paused the speed spinner offers a single choice.
        assertEquals(12, view.findViewById<SeekBar>(R.id.progressSeekbar).max)
        assertEquals(1, view.findViewById<Spinner>(R.id.playerSpeed).adapter.count)
        TestHost.waitFor("ad check") { shadowOf(view).peekNextStartedActivity()?.component?.className == VideoAd::class.java.name }
        assertTrue(Constants.timeForAdOne > 0)
        view.findViewById<View>(R.id.btnPlay).performClick()
        // Once playing, all five speeds are offered.
        TestHost.waitFor("all speeds while playing") { player.isPlaying() && view.findViewById<Spinner>(R.id.playerSpeed).adapter.count == 5 }
        view.findViewById<View>(R.id.nextSong).performClick()
        TestHost.waitFor("next item shown") { view.findViewById<TextView>(R.id.textTitle).text == all[0].title }
        // Closing the screen finishes it and stops the audio.
        view.findViewById<View>(R.id.btnCross).performClick()
        assertTrue(view.isFinishing)
        assertFalse(player.isPlaying())
        screen.pause().stop().destroy()
    }

    /**
     * With no active audio the player screen finishes at once, and the call listener is registered
     * only after the phone state permission is granted.
     */
    @Test
    fun playerScreenClosesWithNothingActive() {
        player = TestHost.start()
        val screen = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertNull(screen.getPlayer()!!.activeAudio)
        assertTrue(screen.isFinishing)
        // The call listener needs the phone state permission: an interrupted request gives no result.
        val telephony = shadowOf(screen.getSystemService(TelephonyManager::class.java))
        screen.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), IntArray(0))
        assertNull(telephony.lastTelephonyCallback)
        // A granted result registers the call listener.
        screen.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(telephony.lastTelephonyCallback)
    }
}
