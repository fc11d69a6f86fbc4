/*
 * Plays a queue of Item audio through an ExoPlayer inside an Android service, and mirrors the
 * playback state into a MediaSessionCompat, a foreground media notification and a list of
 * PlayerStateListner callbacks. A bound client reaches the instance through LocalBinder and calls
 * startAudio; initMediaPlayer then builds a fresh player for each item, and the player's callbacks
 * (onPlaybackStateChanged, onPlayWhenReadyChanged, onEvents) drive playMedia, checkObservePlayer
 * and buildNotification. Notification buttons come back as intents to onStartCommand, while media
 * buttons and session callbacks go through Constants.handleMediaEvents. For non-stream items the
 * position is saved in FeedsModule on pause, stop or switch, and restored once on the next READY
 * after startAudio. When the active item is the last in the queue, more items are fetched through
 * RetrofitClient and appended.
 */
package com.telnodex.player

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.api.RetrofitClient
import com.telnodex.db.FeedsModule
import com.telnodex.models.Feed
import com.telnodex.models.Item
import com.telnodex.models.ItemsResponse

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The service is itself the ExoPlayer listener, so every player built in initMediaPlayer reports
 * to this instance; onAudioFocusChange runs only for focus requested through requestAudioFocus.
 */
class QWPlayer : Service(), AudioManager.OnAudioFocusChangeListener, Player.Listener {
    /**
     * Replaced by a new instance on each initMediaPlayer call; stopMedia and startAudio release
     * the old one, but only the AUDIOFOCUS_LOSS branch sets the field back to null.
     */
    @JvmField var mediaPlayer: SimpleExoPlayer? = null
    /**
     * Main-thread handler that paces updateSongTime; onDestroy removes every callback still
     * pending on it.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Last speed passed to setSpeed; playMedia applies it again to each newly started player, and
     * buildNotification reports it in the session playback state.
     */
    private var playerSpeed = 1.0f
    /**
     * Passed to Constants.getTimeString for the progress text and negated for the second time
     * string, so the two texts always use opposite modes.
     */
    @JvmField var showReverseTime = true
    /**
     * The play queue: startAudio replaces it, onItemsReceived appends to it, and skipping finds
     * the current slot with indexOf(activeAudio), so activeAudio must be an element of this list
     * for next and previous to work.
     */
    private var audios = arrayListOf<Item>()
    /**
     * Item currently loaded into the player; initMediaPlayer and most broadcasts dereference it
     * with !!, so it must be set before any of them run.
     */
    @JvmField var activeAudio: Item? = null
    /**
     * Milliseconds. It is refreshed on pause and on a seek while paused, and read by resumeMedia.
     */
    private var resumePosition = 0
    /**
     * Set only when pauseMediaForAds actually paused a playing player, so resumeMediaForAds does
     * not start audio that the user had paused.
     */
    private var pausedMediaForads = false
    /**
     * Taken from the player on each READY; ExoPlayer reports an unknown duration as a negative
     * value, which the > 0 checks in updateLastTime and updateMetaData treat as absent. It is also
     * the upper bound for seekTo(Int).
     */
    @JvmField var mediaDuration: Long = 0
    /**
     * Every PlayerStateListner here is called in list order for progress, prepare, play, pause and
     * stop events.
     */
    private var mPlayerListners = arrayListOf<PlayerStateListner>()
    /**
     * These action strings are set on the service intents built by playbackAction, and
     * handleIncomingActions matches them ignoring case.
     */
    private val ACTION_PLAY_: String = "QWPLAYER_ACTION_PLAY"
    private val ACTION_PAUSE_: String = "QWPLAYER_ACTION_PAUSE"
    private val ACTION_PREVIOUS_ = "QWPLAYER_ACTION_PREVIOUS"
    private val ACTION_NEXT_ = "QWPLAYER_ACTION_NEXT"
    private val ACTION_STOP_: String = "QWPLAYER_ACTION_STOP"
    /**
     * One id for startForeground and cancel, so each buildNotification replaces the same
     * notification; it is also the request code of the dismiss intent.
     */
    private val NOTIFICATION_ID = 101
    /**
     * Last status actually posted. buildNotification returns at once when asked for this same
     * status, so the notification, session state and metadata change only when the status changes.
     * It is written only after startForeground succeeds, so a failed build can be retried.
     */
    private var NOTIFICATIONPLAYERSTATUS = PlaybackStatus.STOPPED
    /**
     * Being non-null marks the session as set up; onStartCommand and initMediaSession both test it
     * before creating anything.
     */
    private var mediaSessionManager: MediaSessionManager? = null
    /**
     * Created on the first onStartCommand. updateMetaData and buildNotification dereference it
     * with !!; inside buildNotification the exception is caught and nothing is posted.
     */
    private var mediaSession: MediaSessionCompat? = null
    private var transportControls: MediaControllerCompat.TransportControls? = null
    /**
     * Created in onCreate; stores each item's play status and last position, keyed by category id
     * and item id.
     */
    private var feedModule: FeedsModule? = null
    /**
     * startAudio sets it before building a player. The next READY restores the saved position once
     * and clears it, so later READY states after a seek or buffering do not jump back. Items
     * reached by skip or auto-advance never set it and start from 0.
     */
    private var shouldResumeFromPos = false
    /**
     * True from broadcastPrepareyEvent until broadcastPlayEvent or broadcastStopEvent, so
     * isPreparingOrPlaying reports true before the player has begun loading.
     */
    private var isPreparing = false


    /**
     * Retrofit callback for the loadMore request sent by checkIfShouldLoadMore. It records each
     * returned item in FeedsModule with status 0, flags the one whose id matches activeAudio as
     * playing, and appends all of them to the queue. A failed request leaves everything unchanged.
     */
    private var onItemsReceived: Callback<ItemsResponse> =
        object : Callback<ItemsResponse> {
            override fun onResponse(
                call: Call<ItemsResponse>,
                response: Response<ItemsResponse>
            ) {
                // An empty body or a null result appends nothing.
                if (response.body()?.result != null) {
                    val items: List<Item> = response.body()!!.result
                    var currentItem = items.find { it.id == activeAudio?.id }
                    currentItem?.itemPlaying = true
                    // Each item's categoryid must be non-null and numeric and its id numeric,
                    // otherwise the conversion throws out of the callback before anything is
                    // appended.
                    items.forEach {
//                    Insert items into the table
                        feedModule?.insertFeedsInfo(
                            Feed(
                                0,
                                it.categoryid!!.toInt(),
                                it.id.toInt(),
                                0,
                                false
                            )
                        )

                    }
                    // Appending keeps the current last item ahead of the new ones, so skipToNext
                    // and the STATE_ENDED auto-advance can reach them.
                    audios.addAll(items)
                }
            }

            override fun onFailure(call: Call<ItemsResponse>, t: Throwable) {
            }
        }

    // Reports the playback progress to the listeners every second while playing or loading
    private var updateSongTime: Runnable = object : Runnable {
        // Once the player is neither playing nor loading, the loop stops rescheduling itself;
        // broadcastPlayEvent starts it again. With showReverseTime true, progressText is "-" plus
        // getTimeString(pos, dur, true) and timeString is getTimeString(pos, dur, false); with
        // false the flags swap.
        override fun run() {
            if (mediaPlayer != null) {
                if (!mediaPlayer!!.isPlaying && !mediaPlayer!!.isLoading) {
                    return
                }
                val currentPosition = mediaPlayer!!.currentPosition
                var progressText = "-" + Constants.getTimeString(
                    currentPosition,
                    mediaDuration,
                    showReverseTime
                )
                val timeString = Constants.getTimeString(
                    currentPosition,
                    mediaDuration,
                    !showReverseTime
                )
                // For streams the minus-prefixed text is dropped and listeners get the same text
                // twice.
                if (isStream()) {
                    progressText = timeString
                }
                for (listner in mPlayerListners) {
                    listner.onProgressUpdate(currentPosition, progressText, timeString)
                }
                // Posts itself again so the update repeats every 1000 ms on the main looper while
                // playback continues.
                handler.postDelayed(this, 1000L)
            }
        }
    }


    /**
     * Plain accessors for the fields follow; they change only the field, with no side effects on
     * the player or the notification.
     */
    fun getMediaPlayer(): SimpleExoPlayer? {
        return mediaPlayer
    }

    fun setMediaPlayer(mediaPlayer: SimpleExoPlayer?) {
        this.mediaPlayer = mediaPlayer
    }

    fun getHandler(): Handler {
        return handler
    }

    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    fun getPlayerSpeed(): Float {
        return playerSpeed
    }

    fun setPlayerSpeed(playerSpeed: Float) {
        this.playerSpeed = playerSpeed
    }

    fun getShowReverseTime(): Boolean {
        return showReverseTime
    }

    fun setShowReverseTime(showReverseTime: Boolean) {
        this.showReverseTime = showReverseTime
    }

    fun getAudios(): ArrayList<Item> {
        return audios
    }

    fun setAudios(audios: ArrayList<Item>) {
        this.audios = audios
    }

    fun getActiveAudio(): Item? {
        return activeAudio
    }

    fun setActiveAudio(activeAudio: Item?) {
        this.activeAudio = activeAudio
    }

    fun getResumePosition(): Int {
        return resumePosition
    }

    /**
     * resumeMedia seeks non-stream items to this value, so setting it changes where the next
     * resume starts.
     */
    fun setResumePosition(resumePosition: Int) {
        this.resumePosition = resumePosition
    }

    fun getPausedMediaForads(): Boolean {
        return pausedMediaForads
    }

    fun setPausedMediaForads(pausedMediaForads: Boolean) {
        this.pausedMediaForads = pausedMediaForads
    }

    fun getMediaDuration(): Long {
        return mediaDuration
    }

    fun setMediaDuration(mediaDuration: Long) {
        this.mediaDuration = mediaDuration
    }

    fun getMPlayerListners(): ArrayList<PlayerStateListner> {
        return mPlayerListners
    }

    fun setMPlayerListners(mPlayerListners: ArrayList<PlayerStateListner>) {
        this.mPlayerListners = mPlayerListners
    }

    fun getACTION_PLAY(): String {
        return ACTION_PLAY_
    }

    fun getACTION_PAUSE(): String {
        return ACTION_PAUSE_
    }

    fun getACTION_PREVIOUS(): String {
        return ACTION_PREVIOUS_
    }

    fun getACTION_NEXT(): String {
        return ACTION_NEXT_
    }

    fun getACTION_STOP(): String {
        return ACTION_STOP_
    }

    fun getFeedModule(): FeedsModule? {
        return feedModule
    }

    fun setFeedModule(feedModule: FeedsModule?) {
        this.feedModule = feedModule
    }

    fun getShouldResumeFromPos(): Boolean {
        return shouldResumeFromPos
    }

    fun setShouldResumeFromPos(shouldResumeFromPos: Boolean) {
        this.shouldResumeFromPos = shouldResumeFromPos
    }

    fun isPreparing(): Boolean {
        return isPreparing
    }

    fun setPreparing(isPreparing: Boolean) {
        this.isPreparing = isPreparing
    }

    fun getOnItemsReceived(): Callback<ItemsResponse> {
        return onItemsReceived
    }

    /**
     * The replacement callback is used by the next loadMore request that checkIfShouldLoadMore
     * sends.
     */
    fun setOnItemsReceived(onItemsReceived: Callback<ItemsResponse>) {
        this.onItemsReceived = onItemsReceived
    }

    fun getUpdateSongTime(): Runnable {
        return updateSongTime
    }

    fun setUpdateSongTime(updateSongTime: Runnable) {
        this.updateSongTime = updateSongTime
    }

    /* Start Handling audio player */
    inner class LocalBinder : Binder() {
        /**
         * Returns this same service instance, so a client bound in the same process calls its
         * methods directly.
         */
        val service: QWPlayer
            get() = this@QWPlayer
    }

    /**
     * Status values that buildNotification maps to session states and notification buttons;
     * STOPPED is also the initial posted status.
     */
    enum class PlaybackStatus {
        PLAYING, PAUSED, STOPPED
    }

    /**
     * One binder instance is returned for every bind.
     */
    private val iBinder: IBinder = LocalBinder()
    private var audioManager: AudioManager? = null
    private var telephonyManager: TelephonyManager? = null
    /**
     * Reacts to ACTION_AUDIO_BECOMING_NOISY by pausing. The extra PAUSED request does nothing when
     * pauseMedia has already posted PAUSED, because of the status check in buildNotification.
     */
    private var becomingNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pauseMedia()
            buildNotification(PlaybackStatus.PAUSED)
        }
    }

    /**
     * Registers the two receivers that onDestroy unregisters, and creates the FeedsModule used for
     * saved positions.
     */
    override fun onCreate() {
        super.onCreate()
//        Register broadcast reciever
        registerBecomingNoisyReceiver()
        feedModule = FeedsModule(this)
        registerSeekTo()
    }

    /**
     * The first start creates the media session; every start, including those sent by notification
     * buttons, then goes through handleIncomingActions.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (mediaSessionManager == null) {
            try {
                initMediaSession()
            } catch (e: RemoteException) {
                e.printStackTrace()
                // A session that cannot be set up stops the service.
                stopSelf()
            }
        }
        handleIncomingActions(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * index must be within items or the lookup throws. For example, startAudio(list, 2) while
     * another item plays saves the old item's position, makes list[2] active, marks
     * shouldResumeFromPos and builds a new player.
     */
    fun startAudio(items: ArrayList<Item>, index: Int) {
        audios = items
        if (activeAudio != null) {
            // Must run before the release below, because updateLastTime reads the position from
            // the old player.
            doLastTimeUpdates(activeAudio)
        }
        activeAudio = audios[index]
        if (activeAudio != null) {
            if (mediaPlayer != null) {
                // Marked stopped, as stopMedia does, so the new item's READY posts its own
                // notification and metadata rather than being dropped as a repeated status.
                buildNotification(PlaybackStatus.STOPPED)
                // Releases the old player; initMediaPlayer replaces the field with a new one.
                mediaPlayer?.release()
            }
            shouldResumeFromPos = true
            initMediaPlayer()
        }
    }


    /**
     * Call-state pausing is active only after a client calls this.
     */
    fun initCallStateListner() {
        callStateListener()
    }


    /**
     * No check for duplicates, so a listener added twice is called twice per event.
     */
    fun registerListener(listner: PlayerStateListner) {
        mPlayerListners.add(listner)
    }

    fun unregisterListner(listner: PlayerStateListner) {
        try {
            mPlayerListners.forEach {
                if (it == listner) {
                    mPlayerListners.remove(it)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * True while playing, while the player is loading, or between the prepare broadcast and the
     * first play or stop broadcast; false when there is no player.
     */
    fun isPreparingOrPlaying(): Boolean {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                return true
            }
            if (mediaPlayer!!.isLoading || isPreparing) {
                return true
            }
        }
        Log.d(
            "EXOPLAYER", "IS PLAYING FALSE"
        )
        return false
    }

    /**
     * Any exception from the player is treated as not playing.
     */
    fun isPlaying(): Boolean {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Builds a new player for activeAudio, which must be non-null, attaches this service as
     * listener and sets the media source. prepare followed by playWhenReady = true fires
     * onPlayWhenReadyChanged, which starts playback through AfterPrepare and playMedia.
     */
    private fun initMediaPlayer() {
        mediaPlayer = SimpleExoPlayer.Builder(applicationContext).build()
        if (mediaPlayer != null) {
            mediaPlayer!!.addListener(this)
        }
        // The player also pauses itself when output becomes noisy, in addition to
        // becomingNoisyReceiver.
        mediaPlayer?.setHandleAudioBecomingNoisy(true)
        // Points the session's media-button receiver again on every new player; before the session
        // exists the safe calls do nothing.
        handleBluetoothEventListner()
        try {
            val source: MediaSource
            if (activeAudio!!.type == "stream") {
                if (activeAudio?.musicpath == null) {
//                Skip to the next song
                    skipToNext()
                    return
                }
                // Listeners hear about preparing before the source is set, and isPreparing becomes
                // true.
                broadcastPrepareyEvent()
                val mediaItem = MediaItem.fromUri(activeAudio?.musicpath!!)
                source =
                    ProgressiveMediaSource.Factory(Constants.dataSourceFactory)
                        .createMediaSource(mediaItem)
            } else {
                if (activeAudio?.musicpath == null) {
//                Skip to the next song
                    skipToNext()
                    return
                }
                broadcastPrepareyEvent()
                val mediaItem = MediaItem.fromUri(activeAudio?.musicpath!!)
                source =
                    ProgressiveMediaSource.Factory(Constants.dataSourceFactory)
                        .createMediaSource(mediaItem)
            }
            mediaPlayer!!.setMediaSource(source)
            // Requests more items when the item being loaded is the last one in the queue.
            checkIfShouldLoadMore()
        } catch (e: IOException) {
            e.printStackTrace()
            stopSelf()
        }
        try {
            // A failure in prepare is only logged, so playback does not start.
            mediaPlayer!!.prepare()
            if (mediaPlayer != null) {
                mediaPlayer!!.playWhenReady = true
            }
        } catch (ex: Exception) {
            Log.d("PLAYER", ex.message.toString())
        }
    }

    /**
     * Passing true lets ExoPlayer request and manage audio focus itself for media usage with
     * speech content; it needs a non-null player.
     */
    fun enableAudioAttributes() {
        val audioAttributes: AudioAttributes =
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build()
        mediaPlayer!!.setAudioAttributes(audioAttributes, true)
    }

    /**
     * Only changes to isPlaying are acted on, so listeners and the notification follow pauses the
     * player makes itself, such as on focus loss or a noisy output.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
            checkObservePlayer()
        }
        Log.d("EXOPLAYER", "something")

    }

    /**
     * Only logged; after an error the player goes to STATE_IDLE, which onPlaybackStateChanged
     * turns into stopMedia.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        Log.d("MediaPlayer Error", error.message.toString())
    }

    /**
     * playWhenReady turns true after prepare in initMediaPlayer and on every play() call, so the
     * audio attributes and playMedia run each time playback is requested.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        if (playWhenReady) {
            enableAudioAttributes()
            AfterPrepare()
        }
    }

    override fun onPlaybackStateChanged(playerState: Int) {
        super.onPlaybackStateChanged(playerState)
        Log.d("EXOPLAYERPlayerState", "xx" + playerState)
        when (playerState) {
            // IDLE saves the position, posts STOPPED, tells listeners and releases the player.
            Player.STATE_IDLE -> stopMedia()
            Player.STATE_READY -> {
                // The duration is read only here, so it stays at the previous item's value until
                // the new item is READY.
                mediaDuration = mediaPlayer?.duration ?: 0
                // READY also follows a seek while paused, so the state the player is really in is
                // reported, not always playing.
                checkObservePlayer()
                if (shouldResumeFromPos) {
                    if (activeAudio?.type != "stream") {
                        val lastpos: Int? =
                            feedModule?.getLastPos(
                                activeAudio?.categoryid,
                                activeAudio?.id
                            )
                        // The saved offset is added to the position at READY, normally 0. With a
                        // duration of 600000 ms, a saved 120000 is at most 595000 and is restored,
                        // while 597000 lies in the last 5 seconds and the item starts from 0.
                        if (lastpos != null && lastpos > 0 && lastpos <= (mediaDuration - 5000)) {
                            seekTo(lastpos)
                        }
                    }
                }
                // Cleared whether or not a position was restored, so only the first READY after
                // startAudio checks.
                shouldResumeFromPos = false
            }
            // After stopMedia the next queue item plays from 0, since shouldResumeFromPos stays
            // false; at the last item playback simply stops.
            Player.STATE_ENDED -> {
                stopMedia()
                val index = audios.indexOf(activeAudio)
                if (index >= 0 && index < audios.size - 1) {
                    activeAudio = audios[index + 1]
                    initMediaPlayer()
                }
            }
        }
        Log.d("EXOPLAYER", playerState.toString())
    }

    /**
     * Only the exact type "stream" counts; streams skip position saving, resume seeking and speed
     * changes.
     */
    fun isStream(): Boolean {
        if (activeAudio?.type == "stream") {
            return true
        }
        return false
    }


    /**
     * Records the item in FeedsModule with status 1 and true, then starts the player if needed and
     * applies the chosen speed. activeAudio needs a numeric categoryid and id, and the player must
     * exist.
     */
    private fun playMedia() {
        feedModule?.updateNewsFeedStatus(
            Feed(
                0,
                activeAudio?.categoryid!!.toInt(),
                activeAudio!!.id.toInt(),
                1,
                true
            )
        )
        if (!mediaPlayer!!.isPlaying) {
            mediaPlayer!!.play()
            // Reapplies the speed on the new player; setSpeed also sends the play event to
            // listeners.
            setSpeed(playerSpeed)
        }
    }

    /**
     * Converts the player's real state into listener events and a notification. When it is not
     * playing, the current position is kept in resumePosition; a pause at 42000 ms makes the next
     * resumeMedia seek to 42000.
     */
    fun checkObservePlayer() {
        if (isPlaying()) {
            broadcastPlayEvent()
            buildNotification(PlaybackStatus.PLAYING)
        } else {
            if (mediaPlayer != null) {
                resumePosition = mediaPlayer!!.currentPosition.toInt()
            }
            broadcastPauseEvent()
            buildNotification(PlaybackStatus.PAUSED)
        }
    }

    /**
     * Streams have no saved position, so only other types are written.
     */
    fun doLastTimeUpdates(item: Item?) {
        if (item?.type != "stream") {
            updateLastTime(item)
        }
    }

    /**
     * Sends loadMore with the last item's id, Constants.DEFAULT_ITEM_LIMIT and its category when
     * the active item is last. An empty queue or a null category throws inside the try and no
     * request is sent.
     */
    private fun checkIfShouldLoadMore() {
        try {
            val lastItem = audios.last()
            if (lastItem.id == activeAudio?.id) {
                RetrofitClient.instance.loadMore(
                    lastItem.id,
                    Constants.DEFAULT_ITEM_LIMIT,
                    lastItem.categoryid!!
                )
                    .enqueue(onItemsReceived)
            }
        } catch (e: Exception) {

        }
    }


    /**
     * Does nothing without a player. The position is saved first because release below ends access
     * to it; then STOPPED is posted, listeners are told, and the player is stopped and released.
     * The field still points at the released player afterwards.
     */
    fun stopMedia() {
        if (mediaPlayer == null) return
        doLastTimeUpdates(activeAudio)
        buildNotification(PlaybackStatus.STOPPED)
        broadcastStopEvent()
        if (mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
        }
        mediaPlayer!!.release()
    }

    /**
     * Pauses Constants.videoPlayer when one is set, clears isPreparing, tells each listener and
     * runs updateSongTime at once, which then repeats every second. With no active item nothing is
     * sent.
     */
    fun broadcastPlayEvent() {
        if (Constants.videoPlayer != null) {
            Constants.videoPlayer!!.pause()
        }
        if (activeAudio != null) {
            isPreparing = false
            for (listner in mPlayerListners) {
                listner.onPlayStart(activeAudio!!)
            }
            updateSongTime.run()
        }
    }

    /**
     * activeAudio must be non-null when this runs.
     */
    fun broadcastPrepareyEvent() {
        isPreparing = true
        for (listner in mPlayerListners) {
            listner.onPlayPreparing(activeAudio!!)
        }
    }

    /**
     * Stores 0 when there is no player, when the duration is unknown, or when the position has
     * reached the duration. At 42000 ms of 600000, 42000.0 is stored; at 600000 of 600000, 0 is
     * stored, so a finished item later starts from the beginning.
     */
    fun updateLastTime(item: Item?) {
        var currentPos = 0
        if (mediaPlayer != null && mediaDuration > 0) {
            if (mediaPlayer!!.currentPosition < mediaDuration) {
                currentPos = mediaPlayer!!.currentPosition.toInt()
            }
            Log.d("EXOPLAYERDuration", item?.id.toString() + "---" + currentPos.toString())
        }
        feedModule?.updateLastPos(
            item?.categoryid,
            item?.id,
            currentPos.toDouble()
        )
    }

    /**
     * Clears isPreparing; activeAudio must be non-null while listeners exist.
     */
    fun broadcastStopEvent() {
        isPreparing = false
        for (listner in mPlayerListners) {
            listner.onPlayStop(activeAudio!!)
        }
    }


    /**
     * Sends nothing when there is no active item.
     */
    fun broadcastPauseEvent() {
        if (activeAudio != null) {
            for (listner in mPlayerListners) {
                listner.onPlayPause(activeAudio!!)
            }
        }
    }



    /**
     * Acts only while the player is playing: it pauses, saves the position in FeedsModule, tells
     * listeners, keeps resumePosition for resumeMedia and posts PAUSED. Any exception is caught
     * and logged.
     */
    fun pauseMedia() {
        try {
            Log.e("EXXXX", "OKKK")
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    Log.e("EXXXX", "INNNN")
                    mediaPlayer!!.pause()
                    doLastTimeUpdates(activeAudio)
                    broadcastPauseEvent()
                    resumePosition = mediaPlayer!!.currentPosition.toInt()
                    Log.d("EXOPLAYER", resumePosition.toString())
                    buildNotification(
                        PlaybackStatus.PAUSED
                    )
                }
            }
        } catch (e: Exception) {
            Log.d("EXXXX", e.message!!)
        }

    }

    /**
     * Sets the flag only when playback is actually running, so resumeMediaForAds resumes only what
     * this call paused.
     */
    fun pauseMediaForAds() {
        if (isPlaying()) {
            pausedMediaForads = true
            pauseMedia()
        }
    }

    /**
     * Clears the flag before resuming, so a second call does nothing.
     */
    fun resumeMediaForAds() {
        if (pausedMediaForads) {
            pausedMediaForads = false
            resumeMedia()
        }
    }


    /**
     * Acts only when a player exists and is not playing. Non-stream items seek to resumePosition
     * first; streams carry on from wherever the player is.
     */
    fun resumeMedia() {
        if (mediaPlayer != null) {
            if (!mediaPlayer!!.isPlaying) {
                if (activeAudio?.type != "stream") {
                    // Resume VOD from position
                    mediaPlayer!!.seekTo(resumePosition.toLong())
                }
                mediaPlayer!!.play()
                broadcastPlayEvent()
                buildNotification(
                    PlaybackStatus.PLAYING
                )
            }
        }
    }

    /**
     * Seeks to an absolute position, unlike the relative seekTo(Int), and posts PLAYING without
     * calling play.
     */
    fun seekandStart(position: Int) {
        if (mediaPlayer != null) {
            mediaPlayer!!.seekTo(position.toLong())
            buildNotification(
                PlaybackStatus.PLAYING
            )
        }
    }

    /**
     * Every client gets the same LocalBinder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return iBinder
    }


    /**
     * Runs from onPlayWhenReadyChanged each time playWhenReady turns true.
     */
    fun AfterPrepare() {
        playMedia()
    }

    /**
     * GAIN rebuilds the player if a LOSS released it and restores full volume; LOSS stops,
     * releases and clears the player; a transient loss pauses; a duckable loss lowers volume to
     * 0.1.
     */
    override fun onAudioFocusChange(focusState: Int) {
        when (focusState) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (mediaPlayer == null) initMediaPlayer() else if (!mediaPlayer!!.isPlaying) mediaPlayer!!.play()
                mediaPlayer!!.volume = 1.0f
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
                mediaPlayer!!.release()
                mediaPlayer = null
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (mediaPlayer!!.isPlaying) mediaPlayer!!.pause()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (mediaPlayer!!.isPlaying) mediaPlayer!!.volume =
                0.1f
        }
        if (mediaPlayer!!.isPlaying) mediaPlayer!!.pause()
    }

    /**
     * Uses the stream-based focus request with this service as listener and reports whether focus
     * was granted.
     */
    private fun requestAudioFocus(): Boolean {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val result = audioManager!!.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * When focus was never requested, audioManager is null and this returns false without calling
     * anything.
     */
    private fun removeAudioFocus(): Boolean {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager?.abandonAudioFocus(this)
    }

    /**
     * Pending progress updates are removed first so none runs on a released player. Both receivers
     * registered in onCreate are unregistered here.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (mediaPlayer != null) {
            stopMedia()
            mediaPlayer?.release()
        }
        removeAudioFocus()
//        Remove notification
        removeNotification()
        mediaSession?.release()
//        Unregister BecomeingNoisy reciever
        unregisterReceiver(becomingNoisyReceiver)
        unregisterReceiver(seekTo)
        super.onDestroy()
    }

    private fun registerBecomingNoisyReceiver() {
        val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(becomingNoisyReceiver, intentFilter)
    }

    /**
     * On API 31 and above a TelephonyCallback runs on the main executor; older versions use
     * PhoneStateListener. A ringing or active call pauses only audio that is playing and sets
     * ongoingCall, and going idle resumes only when ongoingCall is set, so a pause made before the
     * call is kept.
     */
    private fun callStateListener() {
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                telephonyManager?.registerTelephonyCallback(
                    mainExecutor,
                    object : TelephonyCallback(), TelephonyCallback.CallStateListener {

                        override fun onCallStateChanged(state: Int) {
                            when (state) {
                                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> if (mediaPlayer != null) {
                                    if (isPlaying()) {
                                        pauseMedia()
                                        ongoingCall = true
                                    }

                                }
                                TelephonyManager.CALL_STATE_IDLE ->                         //Phone idle. Start playing.
                                    if (mediaPlayer != null) {
                                        if (ongoingCall) {
                                            ongoingCall = false
                                            resumeMedia()
                                        }
                                    }
                            }
                        }
                    }
                )
            } catch (e: Exception) {
                // An exception while registering the callback is printed, and call-state pausing
                // stays off.
                e.printStackTrace()
            }
        } else {
            telephonyManager?.listen(object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, incomingNumber: String) {
                    when (state) {
                        TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> if (mediaPlayer != null) {
                            if (isPlaying()) {
                                pauseMedia()
                                ongoingCall = true
                            }

                        } //Incoming call: Pause music
                        TelephonyManager.CALL_STATE_IDLE ->                         //Not in call: Play music
                            if (mediaPlayer != null) {
                                if (ongoingCall) {
                                    ongoingCall = false
                                    resumeMedia()
                                }
                            }
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    /**
     * Android 13 and later require runtime receivers to declare whether they are exported, and
     * this one is registered as exported.
     */
    private fun registerSeekTo() {
        val filter = IntentFilter("QWPLAYER_SEEK_TO")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(seekTo, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(seekTo, filter)
        }
    }

    /**
     * Set only when a call paused playing audio, and cleared when the call ends.
     */
    private var ongoingCall = false
    private val seekTo: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra is a relative offset in milliseconds; when it is missing the value is 0
            // and seekTo does nothing.
            val seekValue = intent.getIntExtra("seek_to", 0)
            seekTo(seekValue)

        }
    }

    /**
     * Takes a relative offset in milliseconds, not an absolute position. Zero, or no player yet,
     * does nothing. A result below zero clamps to the start, and a result at or past the known
     * duration is ignored. For example, at 10000 ms an offset of -15000 seeks to 0, while at
     * 590000 ms an offset of +30000 with a 600000 ms duration leaves playback where it is.
     */
    fun seekTo(seekToPos: Int) {
        val currentPos = mediaPlayer?.currentPosition
        if (seekToPos != 0 && currentPos != null) {
            // currentPosition is a Long, so the sum is computed as a Long and an Int offset cannot
            // overflow it.
            val seekTo = currentPos + seekToPos
            if (seekTo < 0) {
                mediaPlayer?.seekTo(0)
            } else if (seekTo < mediaDuration) {
                mediaPlayer?.seekTo(seekTo)
            }
        }

    }

    /**
     * The requested speed is stored even for streams, which always play at 1.0, so it applies to
     * the next non-stream item; listeners then get a play event.
     */
    fun setSpeed(speed: Float) {
        playerSpeed = speed
        if (isStream()) {
            mediaPlayer?.setPlaybackSpeed(1.0f)
        } else {
            mediaPlayer?.setPlaybackSpeed(playerSpeed)
        }
        broadcastPlayEvent()
    }

    /**
     * Channels exist only from API 26; creating a channel again with the same id does not add
     * another.
     */
    fun initChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelName = "Yiddish24 Music"
        val mChannelNotifyMusic = NotificationChannel(
            "yd24_music",
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        mChannelNotifyMusic.description = "Yiddish24 Player"
        mChannelNotifyMusic.setShowBadge(false)
        notificationManager.createNotificationChannel(mChannelNotifyMusic)
    }

    /**
     * Broadcasts to NotificationEventReceiver when the notification is swiped away, carrying the
     * notification id as an extra and as the request code.
     */
    private fun createOnDismissedIntent(context: Context, notificationId: Int): PendingIntent? {
        val intent = Intent(context, NotificationEventReceiver::class.java)
        intent.putExtra("com.telnodex.play.remove", notificationId)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(
                context.applicationContext,
                notificationId,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context.applicationContext, notificationId,
                intent, 0
            )
        }
    }

    /**
     * After the duplicate-status check it refreshes the metadata, sets the session's playback
     * state and allowed actions, then posts the foreground notification. Only PLAYING allows
     * ACTION_SEEK_TO. For PAUSED the state is STATE_PAUSED and the middle button shows the play
     * icon bound to playbackAction(0).
     */
    fun buildNotification(playbackStatus: PlaybackStatus) {
        if (NOTIFICATIONPLAYERSTATUS == playbackStatus) return
        try {
            var notificationAction =
                android.R.drawable.ic_media_play
            var play_pauseAction: PendingIntent? =
                null //Play and pause button click intent
            val state: Int
            var mActions: Long = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_SEEK_TO or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_PLAY
            updateMetaData()
            if (playbackStatus == PlaybackStatus.PLAYING) {
                state = PlaybackStateCompat.STATE_PLAYING
                notificationAction = android.R.drawable.ic_media_pause
                play_pauseAction = playbackAction(1); //to pause
            } else if (playbackStatus == PlaybackStatus.PAUSED) {
                mActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY
                state = PlaybackStateCompat.STATE_PAUSED
                play_pauseAction = playbackAction(0); //to play
            } else if (playbackStatus == PlaybackStatus.STOPPED) {
                mActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PLAY
                state = PlaybackStateCompat.STATE_STOPPED
                // playbackAction(-1) returns null, so the middle button of a stopped notification
                // has no intent.
                play_pauseAction = playbackAction(-1); // user wants to stop this
            } else {
                state = PlaybackStateCompat.STATE_PLAYING; // RESET THE STATE
                notificationAction = android.R.drawable.ic_media_pause
            }
            // With no player the playback state passed to the session is null.
            mediaSession!!.setPlaybackState(
                mediaPlayer?.let {
                    PlaybackStateCompat.Builder().setActions(mActions)
                        .setState(state, it.currentPosition, playerSpeed).build()
                }
            )


            //Build a new notification according to the current state of the MediaPlayer
            initChannels(this)
            val icon = BitmapFactory.decodeResource(
                resources,
                R.drawable.ic_notification_icon
            )

            // Tapping the notification opens the app's launch activity, reusing its task when one
            // exists.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
                ?.setPackage(null)
                ?.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
            val resIntent: PendingIntent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resIntent = PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                resIntent = PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // Actions are added as previous, play or pause, then next, which gives indexes 0, 1
            // and 2 for the compact view. Only a paused notification is non-ongoing, so only that
            // one can be swiped away to fire the delete intent.
            val mBuilder = NotificationCompat.Builder(
                this,
                "yd24_music"
            )
                .setOngoing(playbackStatus != PlaybackStatus.PAUSED)
                .setShowWhen(true)
                .setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession?.sessionToken)
                        .setShowActionsInCompactView(0, 1, 2)
                )
                .setLargeIcon(icon)
                .setSound(null)
                .setNotificationSilent()
                .setColorized(true)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.primary_blue))
                .setContentText(activeAudio?.subtitle)
                .setContentTitle(activeAudio?.title)
                .setContentInfo(activeAudio?.subtitle)
                .addAction(
                    android.R.drawable.ic_media_previous, "previous",
                    playbackAction(3)
                )
                .addAction(notificationAction, "pause", play_pauseAction)
                .setDeleteIntent(
                    createOnDismissedIntent(
                        this,
                        NOTIFICATION_ID
                    )
                )  // Handle swipe to cancel Notification.
                .setContentIntent(resIntent)
                .addAction(
                    android.R.drawable
                        .ic_media_next, "next", playbackAction(2)
                )
            Log.d("NOtification", "is prepeared")
            // Called for every status, so the service is put in the foreground even when paused or
            // stopped, and the notification under NOTIFICATION_ID is replaced.
            startForeground(
                NOTIFICATION_ID,
                mBuilder.build()
            )
            NOTIFICATIONPLAYERSTATUS = playbackStatus
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels the single notification posted under NOTIFICATION_ID.
     */
    private fun removeNotification() {
        val notificationManager =
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Wraps an ACTION_MEDIA_BUTTON intent aimed at MainActivity in a broadcast PendingIntent and
     * sets it as the session's media-button receiver; without a session nothing happens.
     */
    fun handleBluetoothEventListner() {
        val intentLaunch = Intent(Intent.ACTION_MEDIA_BUTTON, null, applicationContext, MainActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaSession?.setMediaButtonReceiver(
                PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    intentLaunch,
                    PendingIntent.FLAG_MUTABLE
                )
            )
        } else mediaSession?.setMediaButtonReceiver(
            PendingIntent.getBroadcast(
                applicationContext,
                0,
                intentLaunch,
                0
            )
        )
    }


    /**
     * When the system service cannot be obtained the method returns and mediaSession stays null.
     * Otherwise it creates an active session that handles transport controls, writes the first
     * metadata, which is the empty set when no item is active yet, and installs the callback.
     */
    @Throws(RemoteException::class)
    private fun initMediaSession() {
        if (mediaSessionManager != null) return  //mediaSessionManager exists
        try {
            mediaSessionManager = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        } catch (e: Exception) {
            return
        }
        // Create a new MediaSession
        mediaSession = MediaSessionCompat(applicationContext, "AudioPlayer")
        transportControls = mediaSession!!.controller.transportControls
        mediaSession!!.isActive = true

        mediaSession!!.setFlags(
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

//        Updating the metadata
        updateMetaData()

//        Configure the behaviour of the media session

        mediaSession!!.setCallback(object : MediaSessionCompat.Callback() {
            override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
                super.onCommand(command, extras, cb)
            }

            override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                val event =
                    mediaButtonEvent?.extras?.get(Intent.EXTRA_KEY_EVENT) as KeyEvent
                Log.d("PLAYEVENT", event.toString())
                Log.d("PLAYEVENT", mediaButtonEvent.toString())
                // Handles key-down only, so one button press, which sends both a down and an up,
                // is not acted on twice. A key handled here is not passed to super, which would
                // dispatch it again as onPlay, onPause or onSkipToNext/Previous.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (Constants.handleMediaEvents(event.keyCode, this@QWPlayer)) return true
                }
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            // Session commands go through the same Constants.handleMediaEvents as hardware keys,
            // using the matching key code.
            override fun onPlay() {
                super.onPlay()
                Constants.handleMediaEvents(KeyEvent.KEYCODE_MEDIA_PLAY, this@QWPlayer)
                Log.d("W", "PLAY")

            }

            override fun onPause() {
                super.onPause()
                Constants.handleMediaEvents(KeyEvent.KEYCODE_MEDIA_PAUSE, this@QWPlayer)
                Log.d("W", "PAUSE")
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                Constants.handleMediaEvents(KeyEvent.KEYCODE_MEDIA_NEXT, this@QWPlayer)
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                Constants.handleMediaEvents(KeyEvent.KEYCODE_MEDIA_PREVIOUS, this@QWPlayer)
            }

            // Controllers send an absolute position, which goes straight to the player, unlike the
            // relative seekTo(Int); the notification then reflects whether it is playing.
            override fun onSeekTo(pos: Long) {
                super.onSeekTo(pos)
                getMediaPlayer()!!.seekTo(pos)
                if (getMediaPlayer()!!.isPlaying) {
                    buildNotification(
                        PlaybackStatus.PLAYING
                    )
                } else {
                    buildNotification(
                        PlaybackStatus.PAUSED
                    )
                }
            }
        })
    }

    /**
     * Title is used as both artist and title; an unknown duration is sent as -1. With no active
     * item, empty strings and -1 are written instead.
     */
    private fun updateMetaData() {
        if (activeAudio != null) {
            val albumArt = BitmapFactory.decodeResource(
                resources,
                R.drawable.lollipop_plus_appicon
            )

            //Update the current metadata
            Log.d("DURATION", mediaDuration.toString())
            mediaSession!!.setMetadata(
                MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeAudio!!.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Yiddish24")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeAudio!!.title)
                    .putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION,
                        if (mediaDuration > 0) mediaDuration else -1
                    )
                    .build()
            )
        } else {
            mediaSession!!.setMetadata(
                MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Yiddish24")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                    .build()
            )
        }
    }

    /**
     * Does nothing but log when the active item is the last one or is not in the queue. The next
     * item plays from 0, since shouldResumeFromPos is not set.
     */
    fun skipToNext() {
        val currentIndex = audios.indexOf(activeAudio)
        if (currentIndex >= 0 && currentIndex < audios.size - 1) {
            // Move to the next item in the queue
            val nextIndex = currentIndex + 1

            // Stop the current audio
            stopMedia()
            // Set the next item in the queue as the active audio
            activeAudio = audios[nextIndex]
            // Release the media player
            mediaPlayer!!.release()
            // Initialize the new media player and start playback
            initMediaPlayer()
        } else {
            // No next item in the queue
            Log.d("QWplayer", "No next song available")
        }
    }

    /**
     * An index of 0 means the first item, and -1 means the item is not in the queue; both only
     * log.
     */
    fun skipToPrevious() {
        val currentIndex = audios.indexOf(activeAudio)
        if (currentIndex > 0) {
            // Move to the previous item in the queue
            val previousIndex = currentIndex - 1

            // Stop the current audio
            stopMedia()
            // Set the previous item in the queue as the active audio
            activeAudio = audios[previousIndex]
            // Release the media player
            mediaPlayer!!.release()
            // Initialize the new media player and start playback
            initMediaPlayer()
        } else {
            // Already at the first item in the queue
            Log.d("QWplayer", "No previous song available")
        }
    }

    /**
     * Maps 0 to play, 1 to pause, 2 to next and 3 to previous as intents to this service, using
     * the number as request code; any other number returns null. Each intent comes back through
     * onStartCommand to handleIncomingActions.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun playbackAction(actionNumber: Int): PendingIntent? {
        val playbackAction = Intent(this, QWPlayer::class.java)
        when (actionNumber) {
            0 -> {
                // Play
                playbackAction.action = ACTION_PLAY_
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }

            }
            1 -> {
                // Pause
                playbackAction.action = ACTION_PAUSE_
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }

            }
            2 -> {
                // Next track
                playbackAction.action = ACTION_NEXT_
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }

            }
            3 -> {
                // Previous track
                playbackAction.action = ACTION_PREVIOUS_
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return PendingIntent.getService(
                        this,
                        actionNumber,
                        playbackAction,
                        PendingIntent.FLAG_MUTABLE
                    )
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, 0)
                }
            }
            else -> {}
        }
        return null
    }

    /**
     * Intents without an action, such as the plain start, are ignored; the rest are matched
     * ignoring case and sent to the matching control method.
     */
    private fun handleIncomingActions(playbackAction: Intent?) {
        if (playbackAction == null || playbackAction.action == null) return
        val actionString = playbackAction.action
        if (actionString.equals(ACTION_PLAY_, true)) {
            resumeMedia()
        } else if (actionString.equals(ACTION_PAUSE_, true)) {
            pauseMedia()
        } else if (actionString.equals(ACTION_NEXT_, true)) {
            skipToNext()
        } else if (actionString.equals(ACTION_PREVIOUS_, true)) {
            skipToPrevious()
        } else if (actionString.equals(ACTION_STOP_, true)) {
            stopMedia()
        }
    }
}
