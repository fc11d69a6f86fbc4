/*
 * Reads the media list, start position, paused video time and ad extras from the intent, builds a
 * FullItemCarsoelAdaptor over them and shows it in a horizontal snapping list scrolled to that
 * position. The player service is bound in onCreate and unbound in onDestroy, and the shared
 * inline video player pauses whenever the screen leaves the front.
 */
package com.telnodex.activities

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.adaptors.FullItemCarsoelAdaptor
import com.telnodex.controls.SnappyRecyclerView
import com.telnodex.models.ItemAd

/**
 * A post's images and videos full screen, from the position the caller gives. A paused video
 * goes on from its "duration" extra, and the post's ad plays first where it is due.
 */
class FullSlideshow : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_slideshow)
        // Without an "images" extra the list is empty, so the slideshow shows nothing instead of
        // failing.
        val images = intent.getStringArrayListExtra("images") ?: ArrayList()
        val position = intent.getIntExtra("POS", 0)
        val btnClose = findViewById<ImageView>(R.id.btnClose)
        btnClose.setOnClickListener { finish() }
        val adapter = FullItemCarsoelAdaptor(
            images,
            ItemAd(intent.getStringExtra("postAdurl"), intent.getStringExtra("postAdSkipSeconds"), intent.getStringExtra("postAdTitle")),
            intent.getStringExtra("adsId") ?: "null",
            intent.getBooleanExtra("adPlaying", false),
            this,
            btnClose
        )
        // The time from "duration" is 0 when the extra is absent.
        adapter.setVideoPos(position, intent.getLongExtra("duration", 0))
        val list = findViewById<SnappyRecyclerView>(R.id.slideshowList)
        // With reverse layout set, item 0 sits at the right end and later items lie to its left.
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)
        list.adapter = adapter
        list.scrollToPosition(position)
        bindPlayerService()
    }

    override fun onPause() {
        // Constants.videoPlayer is the last inline player to play, so pausing it here keeps a
        // video from sounding on behind other screens.
        Constants.videoPlayer?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Matches bindPlayerService in onCreate; the service was also started, so it keeps running
        // after this unbind.
        unbindService(playerConnection)
        super.onDestroy()
    }
}
