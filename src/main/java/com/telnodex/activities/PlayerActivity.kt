/*
 * Shows and controls playback from the bound QWPlayer service: onCreate binds to it, and
 * onServiceConnected stores the player and runs onBoundedService, which registers this activity as
 * the player's state listener, asks for phone-state permission, fills the screen and closes it
 * when no item is active. After that, button taps and seek-bar drags are forwarded to the player,
 * and the player's callbacks redraw the play button, labels and seek bar. The seek bar works in
 * whole seconds while the player takes milliseconds, so values are multiplied or divided by 1000
 * at each crossing. While resumed, a one-second tick checks uptime against Constants ad times to
 * load video ads.
 */
package com.telnodex.activities

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.adaptors.ItemCarsoelAdaptor
import com.telnodex.adaptors.SpeedAdaptor
import com.telnodex.common.loadImageWithHeaders
import com.telnodex.controls.SnappyRecyclerView
import com.telnodex.models.Item
import com.telnodex.models.ItemAd
import com.telnodex.models.Speed
import com.telnodex.player.PlayerStateListner
import com.telnodex.player.QWPlayer

class PlayerActivity : AppActivity(),View.OnClickListener, PlayerStateListner,SeekBar.OnSeekBarChangeListener{
    /**
     * Set true only in onServiceConnected and false only in onServiceDisconnected; onResume checks
     * it so it closes only when the service is known to be bound and has no active item.
     */
    var serviceBound = false
    var adapter: SpeedAdaptor ? = null
    var isFullScreen = false

    var hander : Handler = Handler(Looper.myLooper()!!)

    /**
     * Posted in onResume and removed in onPause, so it only reposts itself every 1000 ms while the
     * activity is in the foreground. The first branch runs on every tick once uptime in whole
     * seconds reaches timeForAdOne; the second runs only on the tick whose second equals
     * timeForAdTwo exactly.
     */
    private val handleTick: Runnable = object : Runnable {
        override fun run() {
            Log.d("TICK","TICKPLAYER--${SystemClock.uptimeMillis() / 1000}")
            if(Constants.timeForAdOne <= SystemClock.uptimeMillis() / 1000){
                scheduleRun()
                loadVideoAds("1",getPlayer())
            }else if(Constants.timeForAdTwo == SystemClock.uptimeMillis() / 1000){
                loadVideoAds("2",getPlayer())
            }

            mainHandler.postDelayed(this, 1000)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        findViewById<Button>(R.id.prev_15_sec).setOnClickListener(this)
        findViewById<Button>(R.id.next_15_sec).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnPlay).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnCross).setOnClickListener(this)
        findViewById<Button>(R.id.nextSong).setOnClickListener(this)
        findViewById<Button>(R.id.prevSong).setOnClickListener(this)
        findViewById<ImageView>(R.id.backButton).setOnClickListener(this)
        findViewById<SeekBar>(R.id.progressSeekbar).setOnSeekBarChangeListener(this)
        setupPlayerspeedControl()
        val playerIntent = Intent(this, QWPlayer::class.java)
        bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE)

    }



    fun setupPlayerspeedControl(){
        adapter = SpeedAdaptor(this)
        findViewById<Spinner>(R.id.playerSpeed).setAdapter(adapter)
        // A captured local set by any touch on the spinner, so onItemSelected can tell a user pick
        // from the setSelection call in setupSpeedData, which must not change the player's speed.
        var itemTouched = false
        findViewById<Spinner>(R.id.playerSpeed).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                itemTouched = true
                // Returning false lets the spinner still open its dropdown as usual.
                return false
            }

        })
       findViewById<Spinner>(R.id.playerSpeed).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
           override fun onItemSelected(
               adaptor: AdapterView<*>?,
               view: View?,
               position: Int,
               l: Long
           ) {
               // The first selection comes from the spinner's initial layout, not from the user
               if (!inispinner) {

                   inispinner = true
                   return
               }
               // The speed is sent only for a touch-driven pick; the flag is then cleared so a
               // later programmatic selection is ignored.
               if(itemTouched) {
                   getPlayer()!!.setSpeed(adapter!!.getItem(position).id)
               }
               itemTouched  = false

           }

           override fun onNothingSelected(p0: AdapterView<*>?) {

           }

       })
    }
    /**
     * Shared by the selection listener above; stays true after the first callback, so only that
     * first callback is skipped.
     */
    private var inispinner = false

    override fun onResume() {
        super.onResume()
        // The player can be null here on the first resume, because binding completes after
        // onCreate; the safe call then does nothing.
        getPlayer()?.checkObservePlayer()

        // Starts the ad tick; onPause removes the same Runnable so ticks do not stack up across
        // resumes.
        mainHandler.post(handleTick);
        if(serviceBound && getPlayer()?.activeAudio == null){
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if(Constants.videoPlayer != null) {
            Constants.videoPlayer?.pause()
        }
        mainHandler.removeCallbacks(handleTick);
    }
    /**
     * Streams hide the spinner. The list is rebuilt, then the entry whose id equals the player's
     * current speed is selected; for example, at speed 1.5 while paused the list holds only 1x,
     * nothing matches, and the selection is left as it was.
     */
    fun setupSpeedData(){
        if(getPlayer()?.isStream() == true){
            findViewById<Spinner>(R.id.playerSpeed).visibility = View.GONE
        }else{
            findViewById<Spinner>(R.id.playerSpeed).visibility = View.VISIBLE
        }
        adapter!!.dataSource = getAvailableSpped()
        adapter!!.markSelectedActive(getPlayer()?.getPlayerSpeed())
        val data = adapter!!.dataSource.filter {
            it.id == getPlayer()!!.getPlayerSpeed()
        }
        if(data.size >0) {
            findViewById<Spinner>(R.id.playerSpeed)
                    .setSelection(adapter!!.dataSource.indexOf(data.first()))
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Returns only 1x unless the media player exists, is playing and has a duration above 0; then
     * 1.25x, 1.5x, 1.75x and 2x are added, giving five choices.
     */
    fun getAvailableSpped() : ArrayList<Speed>{
        val array = ArrayList<Speed>()
        array.add(Speed(1f,"1x"))
        if(getPlayer()?.getMediaPlayer() != null && getPlayer()?.getMediaPlayer()!!.isPlaying && (getPlayer()?.getMediaDuration() ?: 0) > 0) {
            array.add(Speed(1.25f,"1.25x"))
            array.add(Speed(1.5f,"1.5x"))
            array.add(Speed(1.75f,"1.75x"))
            array.add(Speed(2f,"2x"))
        }
        return array
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnPlay-> {
                // Toggles on the player's current state; the icon is changed later by the
                // onPlayPause or onPlayStart callback, not here.
                if(getPlayer()!!.isPlaying()) getPlayer()!!.pauseMedia()
                else getPlayer()!!.resumeMedia()
            }
            R.id.btnCross->{
                // Stops the media before closing, unlike backButton, which closes the screen and
                // leaves playback running.
                getPlayer()!!.stopMedia()
                finish()
            }
            R.id.nextSong->{
                getPlayer()!!.skipToNext()
            }
            R.id.prevSong->{
                getPlayer()!!.skipToPrevious()
            }
            R.id.prev_15_sec->{
                // Passes -10_000 ms and 10_000 ms to the player's seekTo for these two buttons.
                getPlayer()!!.seekTo(-10_000)
            }
            R.id.next_15_sec->{
                getPlayer()!!.seekTo(10_000)
            }
            R.id.backButton->{
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Unregisters this listener before unbinding. The binding made in onCreate stands whether
        // or not the service is connected now, so it is always released.
        getPlayer()?.unregisterListner(this)
        unbindService(serviceConnection)

        super.onDestroy()
    }

    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast succeeds only for the in-process binder that QWPlayer returns, which makes
            // the service object directly reachable.
            val binder = service as QWPlayer.LocalBinder
            setPlayer( binder.service)
            serviceBound = true
            onBoundedService()
        }

        // Only the flag is cleared; the stored player reference is left as it was.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }

    /**
     * The mediaPlayer!! below assumes a player exists whenever activeAudio is non-null. Items with
     * one or more imageOnly entries get the carousel, whose first element is an ad built from the
     * item's post-ad fields; otherwise the single poster image is shown, and nothing is loaded
     * when posteronly is null.
     */
    fun setupPlayer(){
        if(getPlayer()?.activeAudio != null) {
            if (getPlayer()?.mediaPlayer!!.isPlaying) {
                findViewById<ImageButton>(R.id.btnPlay)
                        .setImageDrawable(resources.getDrawable(R.drawable.ic_pause_player))
            } else {
                findViewById<ImageButton>(R.id.btnPlay)
                        .setImageDrawable(resources.getDrawable(R.drawable.ic_play_btn))
            }
            findViewById<TextView>(R.id.textTitle).setText(getPlayer()?.activeAudio?.title)
            findViewById<TextView>(R.id.txtDesc).setText(getPlayer()?.activeAudio?.subtitle)
            findViewById<TextView>(R.id.dateTime).setText(getPlayer()?.activeAudio?.createdDate)
                var item = getPlayer()?.activeAudio
                if (item != null) {
                    if ((item.imageOnly?.size ?: 0) > 0) {
                        findViewById<SnappyRecyclerView>(R.id.videoImageSlider).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.categoryImageContainer).visibility = View.GONE
                        findViewById<SnappyRecyclerView>(R.id.videoImageSlider)?.let {
                            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)
                        }
                        // Left padding is 100 dp in pixels; right padding truncates density before
                        // multiplying, so at density 2.625 the left is 262 px and the right is 2 *
                        // 12 = 24 px.
                        var margin = (100 * resources.displayMetrics.density).toInt()
                        findViewById<SnappyRecyclerView>(R.id.videoImageSlider).setPadding(margin, 0, resources.displayMetrics.density.toInt() * 12, 0)

                        val firstAd = ItemAd(item.postAdsVideoUrl, item.postAdsSkip, item.postAdsTitle)
                        findViewById<SnappyRecyclerView>(R.id.videoImageSlider).adapter = ItemCarsoelAdaptor(item, firstAd, item.imageOnly, this , null)
                    } else {
                        findViewById<SnappyRecyclerView>(R.id.videoImageSlider).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.categoryImageContainer).visibility = View.VISIBLE
                        item.posteronly?.let {
                            loadImageWithHeaders(findViewById<ImageView>(R.id.categoryImageView),it)
                        }
                    }
                }

        }

            // Seek bar max is the duration in seconds: 185400 ms gives 185. It is enabled only for
            // a positive duration. An exception here, such as a null mediaDuration hitting !!, is
            // printed and the speed setup below still runs.
            try {
                if (getPlayer()?.mediaPlayer != null) {
                    if (getPlayer()?.mediaDuration!! > 0) {
                        findViewById<SeekBar>(R.id.progressSeekbar).isEnabled = true
                    } else {
                        findViewById<SeekBar>(R.id.progressSeekbar).isEnabled = false
                    }
                    findViewById<SeekBar>(R.id.progressSeekbar).progress = 0
                    findViewById<SeekBar>(R.id.progressSeekbar).max = (getPlayer()!!.mediaDuration / 1000).toInt()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        setupSpeedData()

    }
    /**
     * Without the permission, the listener is started later from onRequestPermissionsResult if the
     * user grants it.
     */
    private fun initiateCallListner(){
        // phone state listner
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            makeRequest();
        } else {
            getPlayer()?.initCallStateListner()
        }
    }


    fun hideActionBar(){
        supportActionBar?.hide()
        window
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_STATE), 101)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 101 matches the request code in makeRequest. An empty result, from an interrupted
            // request, does not start the listener.
            101 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPlayer()?.initCallStateListner()
                }
                return
            }
        }
    }





   /**
    * Runs once per connection; registering first means callbacks fired during setup already reach
    * this screen. finish is still called after setupPlayer when there is no active item.
    */
   fun onBoundedService(){
    getPlayer()!!.registerListener(this)
    initiateCallListner()
       setupPlayer()
       if(getPlayer()?.activeAudio == null){
            finish()
       }
}


/////Player state
override fun onPlayStop(item: Item) {
    findViewById<ImageButton>(R.id.btnPlay)
        .setImageDrawable(resources.getDrawable(R.drawable.ic_play_btn))
}

override fun onPlayStart(item: Item) {
    // Redraws the whole screen so that after a skip the title, images, seek bar range and speed
    // list match the new item.
    setupPlayer()
    findViewById<ImageButton>(R.id.btnPlay)
        .setImageDrawable(resources.getDrawable(R.drawable.ic_pause_player))
}

override fun onPlayPause(item: Item) {
    findViewById<ImageButton>(R.id.btnPlay)
        .setImageDrawable(resources.getDrawable(R.drawable.ic_play_btn))
}

override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) {
    // Positions come in milliseconds and the bar counts seconds: 61500 ms sets progress 61.
    findViewById<SeekBar>(R.id.progressSeekbar).progress = (currentPos/1000).toInt()
    if(getPlayer()?.isStream() == false) {
        findViewById<TextView>(R.id.music_duration).setText(duration)
    }else{
        // Streams show a fixed -0:00 in place of a duration.
        findViewById<TextView>(R.id.music_duration).setText("-0:00")
    }
    findViewById<TextView>(R.id.music_duration_left).setText(durationReverse)

}

/**
 * Fires for both user drags and programmatic updates. Progress and max are turned back into
 * milliseconds, and the two labels get opposite showReverseTime flags so one shows elapsed time
 * and the other the reversed form.
 */
override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    if(getPlayer() != null && seekBar != null) {
        val durationText = Constants.getTimeString((progress * 1000).toLong(), ((seekBar.max) * 1000).toLong(), getPlayer()!!.showReverseTime )
        val durationLeftText = Constants.getTimeString((progress * 1000).toLong(), ((seekBar.max) * 1000).toLong(), !getPlayer()!!.showReverseTime )
        if(getPlayer()?.isStream() == false) {
            findViewById<TextView>(R.id.music_duration).setText(durationText)
        }else{
            findViewById<TextView>(R.id.music_duration).setText("-0:00")
        }
        findViewById<TextView>(R.id.music_duration_left).setText(durationLeftText)
    }
}

override fun onStartTrackingTouch(seekBar: SeekBar?) {

}

/**
 * Seeking is applied only when the drag ends, converting seconds to milliseconds: progress 61
 * seeks to 61000.
 */
override fun onStopTrackingTouch(seekBar: SeekBar?) {
    getPlayer()!!.seekandStart(seekBar!!.progress*1000)
}

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Media keys are handled here only before Lollipop
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return if (Constants.handleMediaEvents(keyCode, getPlayer())) {
                // Tell the system we are handling the event
                true
            } else super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

}
