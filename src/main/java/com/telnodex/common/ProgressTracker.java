/*
 * Reports the player's position about once a second to the listener, starting as soon as it is
 * built, until purgeHandler is called.
 */
package com.telnodex.common;

import android.os.Handler;

import com.google.android.exoplayer2.Player;

public class ProgressTracker implements Runnable {

    public interface PositionListener {
        void progress(long position);
    }

    private final Player player;
    private final Handler handler;
    private PositionListener positionListener;

    public ProgressTracker(Player player, PositionListener positionListener) {
        this.player = player;
        this.positionListener = positionListener;
        // The no-argument Handler binds to the calling thread's Looper, so construct this on such
        // a thread.
        handler = new Handler();
        handler.post(this);
    }

    @Override
    public void run() {
        long position = player.getCurrentPosition();

        positionListener.progress(position);
        handler.postDelayed(this, 1000);
    }

    public void purgeHandler() {
        handler.removeCallbacks(this);
    }
}
