package com.telnodex.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.telnodex.Constants.Constants;
import com.telnodex.api.RetrofitClient;
import com.telnodex.common.UserConfig;
import com.telnodex.models.VideoAdResponse;
import com.telnodex.player.QWPlayer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's activities: holds the bound audio player and the drawer, tracks whether the
 * app is in front, and shows the full screen video ads.
 */
public class AppActivity extends AppCompatActivity {
    /** Seconds between two ads of the same type, and between two rounds of the ad timers. */
    static final long AD_TYPE_INTERVAL = 300;
    public static final long AD_ROUND = 600;

    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private QWPlayer player;
    private DrawerLayout drawerLayout;

    public QWPlayer getPlayer() {
        return player;
    }

    public void setPlayer(QWPlayer player) {
        this.player = player;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    protected final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            setPlayer(((QWPlayer.LocalBinder) service).getService());
            onPlayerBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setPlayer(null);
        }
    };

    /** Starts the player service, which outlives this activity, and binds to it. */
    protected void bindPlayerService() {
        Intent intent = new Intent(this, QWPlayer.class);
        startService(intent);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onPlayerBound() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.Companion.setAppForegrounded(true);
    }

    @Override
    protected void onPause() {
        Constants.Companion.setAppForegrounded(false);
        super.onPause();
    }

    /** Sets the next due times of both ad types from now. */
    public void scheduleRun() {
        long now = SystemClock.uptimeMillis() / 1000;
        Constants.Companion.setTimeForAdOne(now + AD_ROUND);
        Constants.Companion.setTimeForAdTwo(now + AD_ROUND / 2);
    }

    /**
     * Asks for the ads of a type and shows the first, the one that is due, unless an ad is on
     * screen or one of that type was shown less than AD_TYPE_INTERVAL seconds ago. The audio
     * pauses for the ad.
     */
    public void loadVideoAds(final String type, final QWPlayer player) {
        final UserConfig config = UserConfig.Companion.getInstance(this);
        // Only a due check asks, as the server hands out the ads of a type in turn.
        if (System.currentTimeMillis() - config.getTimeForVideoAdType(type) < AD_TYPE_INTERVAL * 1000) return;
        RetrofitClient.getInstance().getVideoAds(type).enqueue(new Callback<VideoAdResponse>() {
            @Override
            public void onResponse(@NonNull Call<VideoAdResponse> call, @NonNull Response<VideoAdResponse> response) {
                if (response.body() == null || response.body().getResult() == null || response.body().getResult().isEmpty()
                        || Constants.Companion.getAdAlreadyyBeingPlayed()) {
                    return;
                }
                config.saveTimeForVideoAdType(type, System.currentTimeMillis());
                if (player != null) player.pauseMediaForAds();
                Intent intent = new Intent(AppActivity.this, VideoAd.class);
                intent.putExtra("item", new Gson().toJson(response.body().getResult().get(0)));
                startActivity(intent);
            }

            @Override
            public void onFailure(@NonNull Call<VideoAdResponse> call, @NonNull Throwable t) {
            }
        });
    }
}
