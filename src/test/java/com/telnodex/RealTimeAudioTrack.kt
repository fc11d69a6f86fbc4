package com.telnodex

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output: it plays what it is given in real time, where Robolectric's takes all
 * of it at once, so items last as long as on a device.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0
    private var base = 0
    private var since = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            val due = base + (System.nanoTime() - since) * track.sampleRate / 1_000_000_000
            played = minOf(super.getPlaybackHeadPosition().toLong(), due).toInt()
        }
        return played
    }

    @Implementation
    override fun play() {
        super.play()
        base = played
        since = System.nanoTime()
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
        base = 0
        since = System.nanoTime()
    }
}
