/*
 * Shows one full-screen ad read from the "item" JSON extra, as an ExoPlayer video, an image or a
 * web page, with a SkipView drawn over it. A video ad closes when playback ends; image and web ads
 * close when a countdown timer runs out. The activity binds to the QWPlayer service when the app
 * is in the foreground and pauses that service's media while the ad is visible. onPause hands
 * media back to the service and stops the ad, and onResume restarts it. Close and tap actions
 * arrive through the AdsListner callbacks.
 */
package com.telnodex.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.common.AdsListner
import com.telnodex.common.ProgressTracker
import com.telnodex.common.SkipView
import com.telnodex.common.loadImageWithHeaders
import com.telnodex.player.QWPlayer

class VideoAd : AppActivity(), Player.Listener, AdsListner, ProgressTracker.PositionListener {
    private var item: com.telnodex.models.VideoAd? = null
    var videoPlayer: SimpleExoPlayer? = null
    var progressTracker: ProgressTracker? = null
    var skipSeconds: Int = 0
    var playerShouldStart = true
    var progressTimer: CountDownTimer? = null
    /**
     * Remaining countdown in milliseconds for image and web ads. It starts at 30000 and each tick
     * updates it, so a countdown restarted after a pause continues from the time left; maxTimer
     * keeps the full 30000 for the progress bar.
     */
    var leftTimer = 30 * 1000L
    var maxTimer: Long = leftTimer
    var handler = Handler(Looper.getMainLooper())
    var serviceBound: Boolean = false
    var allowClose = false
    var videoDuration : Long = 0
    /**
     * Set once a volume key has unmuted a silent-mode ad. After that, volume keys go to the
     * default handling.
     */
    var volumeDirty = false
    /**
     * Set by onCloseTapped, which has already unbound and released everything, so onDestroy skips
     * doing that a second time.
     */
    var destoryed = false
    private val skipView by lazy { findViewById<SkipView>(R.id.skipView) }
    private val adImage by lazy { findViewById<ImageView>(R.id.adImage) }
    private val loader by lazy { findViewById<ProgressBar>(R.id.loader) }
    private val videoViewContainer by lazy { findViewById<RelativeLayout>(R.id.videoViewContainer) }
    private val videoView by lazy { findViewById<PlayerView>(R.id.videoView) }
    private val webViewContainer by lazy { findViewById<RelativeLayout>(R.id.webViewContainer) }
    private val webView by lazy { findViewById<WebView>(R.id.webView) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_ad)
        item =
            Gson().fromJson(intent.getStringExtra("item"), com.telnodex.models.VideoAd::class.java)
        if (item != null)
            skipSeconds = item?.skipseconds ?: 0
        skipView.setupData(
            skipSeconds.toDouble(),
            item?.adTitle.toString(),
            item?.bottomText.toString(),
            this
        )
        // Three display modes: a playable link is streamed as video, an image link is loaded into
        // adImage, and any other link is opened in the WebView.
        if (item!!.isPlayable) {
            adImage.visibility = View.GONE
            loader?.visibility = View.VISIBLE
            videoViewContainer?.visibility = View.VISIBLE
            webViewContainer?.visibility = View.GONE
            videoPlayer = SimpleExoPlayer.Builder(this).build()
            videoPlayer?.addListener(this)
            val mediaItem = MediaItem.fromUri(item!!.adLink!!)
            videoPlayer?.setMediaItem(mediaItem)
            videoView.player = videoPlayer
            // With playWhenReady set, playback starts as soon as prepare has buffered enough; the
            // rest of the video setup happens in onPlaybackStateChanged on STATE_READY.
            videoPlayer?.playWhenReady = true
            videoPlayer?.prepare()
        } else if (item!!.isImage) {
            adImage?.visibility = View.VISIBLE
            webViewContainer?.visibility = View.GONE
            videoViewContainer?.visibility = View.GONE
            item?.adLink?.let {
                adImage.loadImageWithHeaders(it)
            }
            // Image and web ads have no natural end, so the countdown is what closes them.
            startResumceCountdown()
        } else {
            adImage.visibility = View.GONE
            webViewContainer?.visibility = View.VISIBLE
            webView?.settings?.loadWithOverviewMode = true
            webView?.settings?.useWideViewPort = true
            webView?.loadUrl(item?.adLink!!)
            startResumceCountdown()
        }
    }

    fun startResumceCountdown() {
        progressTimer?.cancel()
        // Ticks once per second from leftTimer down to zero. For example, 10 seconds into a 30000
        // ms run, millisUntilFinished is 20000, so left is 10000 and the bar shows 10000 of 30000.
        progressTimer = object : CountDownTimer(leftTimer, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                leftTimer = millisUntilFinished
                val left = maxTimer - millisUntilFinished
                skipView.setupProgressAndTimer(left.toInt(),maxTimer.toInt())
            }

            override fun onFinish() {
                finish()
            }
        }
        progressTimer?.start()
    }

    // The first volume key press unmutes an ad that was started muted in silent mode
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only applies in silent or vibrate mode, where STATE_READY starts the video muted.
        // Returning true consumes that first press, so it unmutes the ad instead of changing the
        // system volume.
        if (shouldRunInSilentMode()&&!volumeDirty&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            videoPlayer?.setVolume(1F)
            volumeDirty = true
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Called by ProgressTracker with the playback position. It pauses the service's media again on
     * every call, then shows the player's own position against the video duration.
     */
    override fun progress(position: Long) {
        player?.pauseMediaForAds()
        var currentTime = videoPlayer!!.currentPosition
        videoPlayer?.apply {
            skipView.setupProgressAndTimer(currentTime.toInt(),this.duration.toInt())
        }
    }

    fun shouldRunInSilentMode() : Boolean {
        var am: AudioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Silent and vibrate both count as silent; any other ringer mode returns false.
        when (am.getRingerMode()) {
            AudioManager.RINGER_MODE_SILENT -> return true
            AudioManager.RINGER_MODE_NORMAL -> return false
            AudioManager.RINGER_MODE_VIBRATE -> return true
        }
        return false
    }

    fun boundService() {
        // The guard stops repeated onResume calls from binding twice. The service is started
        // before binding, so it does not depend on this binding to stay alive, and serviceBound
        // records whether bindService succeeded.
        if(!serviceBound) {
            try {
                val playIntent = Intent(this, QWPlayer::class.java)
                startService(playIntent)
                serviceBound = bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                Log.d("ServiceBound", "Unable to start service object")
            }
        }
    }


    private fun initiateCallListner() {
        // The call-state listener needs READ_PHONE_STATE. If that permission is missing, it is
        // requested with code 101, and onRequestPermissionsResult starts the listener once it is
        // granted.
        if(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            makeRequest()
        } else {
            player?.initCallStateListner()
        }
    }


    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(android.Manifest.permission.READ_PHONE_STATE),
            101)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            101 -> {
                // grantResults can be empty when the request is interrupted; in that case, and on
                // denial, no listener is set up.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    player?.initCallStateListner()
                }
                return
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Bound to QWPlayer, cast the IBinder and get the service instance.
            val binder = service as QWPlayer.LocalBinder
            // Stores the service instance in player, which the pause, resume and call-listener
            // calls in this activity all go through.
            player = binder.service
            serviceBound = true
            onBoundedService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }
    /**
     * Runs as soon as the service connects: it silences the service's media for the ad and then
     * sets up call-state handling.
     */
    fun onBoundedService(){
        player?.pauseMediaForAds()

        initiateCallListner()
    }

    /**
     * Reads the duration in milliseconds from the metadata of adLink, using an empty header map.
     * It returns 0 if reading fails or no duration is present, and it always releases the
     * retriever.
     */
    fun getMediaTime(): Long {
        val retriever = MediaMetadataRetriever()
        try{
            retriever.setDataSource(item!!.adLink, HashMap())
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
            return  time.toLong()

        }catch (ex:Exception){
            Log.e("Test",ex.message.toString())
        }finally {
            retriever.release()
        }
        return 0
    }

    override fun onResume() {
        super.onResume()
        // Marks an ad as on screen; onPause clears the mark.
        Constants.adAlreadyyBeingPlayed = true
        Log.d("OOOOOOOOOOOO","should paused")
        // The service is bound only while the app counts as foregrounded.
        if(Constants.isAppForegrounded)
            boundService()
        if(item!!.isPlayable)
            videoPlayer?.play()
        else {
            // Image and web ads resume their countdown from the time left in leftTimer.
            startResumceCountdown()
        }
    }

    override fun onPause() {
        // Gives playback back to the service while the ad is not visible.
        player?.resumeMediaForAds()
        // onResume plays the ad again.
        videoPlayer?.pause()
        Constants.adAlreadyyBeingPlayed = false
        super.onPause()
        // Cancelling here leaves leftTimer at the time remaining, so onResume can continue the
        // countdown.
        progressTimer?.cancel()
    }

    override fun onDestroy() {
        // Any exception during teardown is ignored, so super.onDestroy still runs.
        if(!destoryed) {
            try {
                if (serviceBound)
                    unbindService(serviceConnection);
                videoPlayer?.stop()
                progressTracker?.purgeHandler()
                videoPlayer?.release()
                videoPlayer = null
            }catch (ex: Exception){}
        }
        // Always cancelled, so onFinish cannot call finish on a destroyed activity.
        progressTimer?.cancel();
        super.onDestroy()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onPlaybackStateChanged(state: Int) {
        super.onPlaybackStateChanged(state)
        Log.d("EXOPLAYERPlayerState", "xx" + state)
        when (state) {
            Player.STATE_BUFFERING -> {
            }
            // On ready, the loader is hidden and the video starts muted in silent or vibrate mode,
            // until a volume key unmutes it. The duration is then recorded, and a ProgressTracker
            // is created that reports positions back to progress.
            Player.STATE_READY -> {
                loader?.visibility = View.GONE
                if(shouldRunInSilentMode())
                videoPlayer?.setVolume(0F)
                else
                    videoPlayer?.setVolume(1F)

                videoDuration = videoPlayer?.duration ?: 0
                progressTracker = ProgressTracker(videoPlayer,this)

                player?.pauseMediaForAds()
            }
            // The ad closes itself when the video finishes.
            Player.STATE_ENDED -> {
                finish()
            }
            Player.STATE_IDLE -> {
            }
        }
    }

    override fun onAdTapped() {
        videoPlayer?.pause()
        val url =item?.visitLink;
        if(url!=null&&url!="") {
            var finalUrl = url ?: ""
            if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://"))
                finalUrl = "http://" + item!!.visitLink;
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(finalUrl)
            startActivity(openURL)
        }
    }
    /**
     * destoryed is set first so that onDestroy skips its teardown. serviceBound is cleared before
     * unbinding so the service is never unbound twice.
     */
    override fun onCloseTapped() {
        destoryed  = true
        if(serviceBound) {
            serviceBound  =false
            unbindService(serviceConnection)
        }
        videoPlayer?.stop()
        progressTracker?.purgeHandler()
        videoPlayer?.release()
        finish()
    }
}
