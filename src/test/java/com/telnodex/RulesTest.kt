/*
 * Under Robolectric, these tests check the rules that the screens and the player depend on by
 * calling app classes directly instead of going through the UI. Each test first calls
 * TestHost.start, which drops the database and settings singletons, points the app at the local
 * web service and binds a player service. The assertions cover time formatting, media keys, the ad
 * skip button's countdown, records and settings kept on the device, and whether the database file
 * survives an upgrade or a failed asset copy. startDatabase clears DatabaseHelper's static helper
 * field by reflection, so the next getDBInstance call builds a helper around the context it is
 * given.
 */
package com.telnodex

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.telnodex.Constants.Constants
import com.telnodex.common.AdsListner
import com.telnodex.common.SkipAdsButtons
import com.telnodex.common.UserConfig
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.FeedAdDb
import com.telnodex.db.FeedsModule
import com.telnodex.db.RecentSearchDb
import com.telnodex.db.VideoFeed
import com.telnodex.fragments.Latest
import com.telnodex.models.MainCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the running test,
     * whose singletons TestHost.start has just reset.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun timeStringsAndMediaKeys() {
        // With the third argument false, the elapsed time is shown: 65 000 ms is 1 min 5 s, so
        // "1:05".
        assertEquals("1:05", Constants.getTimeString(65_000, 185_000, false))
        // With the flag true, the remaining time is shown: 185 000 − 65 000 = 120 000 ms, so
        // "2:00".
        assertEquals("2:00", Constants.getTimeString(65_000, 185_000, true))
        // A duration of 0 gives no remaining time to show, so the elapsed "1:05" is expected
        // again.
        assertEquals("1:05", Constants.getTimeString(65_000, 0, true))
        // The player returned by start is the one bound for the app, so the media keys act on a
        // live service.
        val player = TestHost.start()
        // Each of these seven playback keys must report itself as handled.
        for (key in listOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP)) {
            assertTrue(Constants.handleMediaEvents(key, player))
        }
        // A key outside playback, here volume up, must be left to the system by returning false.
        assertFalse(Constants.handleMediaEvents(KeyEvent.KEYCODE_VOLUME_UP, player))
    }

    @Test
    fun skipButtonCountsDownAndClosesOnlyWhenAllowed() {
        TestHost.start()
        var closed = 0
        // closed counts onCloseTapped calls, so the test can tell an ignored close tap from one
        // that reaches the listener.
        val skip = SkipAdsButtons(app)
        skip.setupData(5.9, object : AdsListner {
            override fun onAdTapped() {}
            override fun onCloseTapped() { closed++ }
        })
        val counter = skip.findViewById<TextView>(R.id.text_counter)
        // A skip time of 5.9 s shows "5", so the counter shows whole seconds and does not round
        // up.
        assertEquals("5", counter.text)
        skip.skipSecondsInterval(2500.0)
        assertEquals("2", counter.text)
        // A close tap while the counter still runs must not reach the listener, as the next
        // assertion checks.
        skip.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(0, closed)
        // After a further 4000 ms the countdown is over, the counter is hidden, and only then does
        // a close tap count once.
        skip.skipSecondsInterval(4000.0)
        assertEquals(View.GONE, counter.visibility)
        skip.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(1, closed)
    }

    @Test
    fun localRecordsOfAdsVideosSearchesAndSettings() {
        TestHost.start()
        val helper = DatabaseHelper.getDBInstance(app)
        val ads = FeedAdDb(app, helper)
        // An ad id never inserted reads as expired.
        assertFalse(ads.isNotExpiredAd("7"))
        ads.insertOrUpdateFeed("7")
        // Inserting the same id twice must update the record rather than fail.
        ads.insertOrUpdateFeed("7")
        assertTrue(ads.isNotExpiredAd("7"))
        val videos = VideoFeed(app, helper)
        videos.saveCurrentPositionFor("http://x/a.mp4", 1200)
        // The second save for a URL replaces the first, and a URL never saved reads as position 0.
        videos.saveCurrentPositionFor("http://x/a.mp4", 3400)
        assertEquals(3400, videos.getLastPositionFor("http://x/a.mp4"))
        assertEquals(0, videos.getLastPositionFor("http://x/b.mp4"))
        val searches = RecentSearchDb(app, helper)
        // "a" is searched twice but appears once in the recent list.
        listOf("a", "b", "a").forEach { searches.insertSearch(it) }
        assertEquals(listOf("a", "b"), searches.getRecentSearches())
        val config = UserConfig.getInstance(app)
        // Both settings start on, and the cache version starts empty, before anything is saved.
        assertTrue(config.getSettings() && config.getIsImagesEnabled())
        assertEquals("", config.getCacheVersion())
        config.saveSettings("0")
        config.saveImageVideoSetting("0")
        assertFalse(config.getSettings() || config.getIsImagesEnabled())
        // The ad time is stored per ad type, and a type never saved reads as 0.
        config.saveTimeForVideoAdType("1", 99)
        assertEquals(99, config.getTimeForVideoAdType("1"))
        assertEquals(0, config.getTimeForVideoAdType("2"))
        // Nothing saved gives null, while saving an empty list gives an empty list, so "never
        // chosen" and "chose none" stay distinct.
        assertNull(Constants.getFromLocal(app))
        Constants.saveInLocal(app, arrayListOf())
        assertEquals(emptyList<String>(), Constants.getFromLocal(app))
        Constants.saveInLocal(app, arrayListOf("3", "7"))
        assertEquals(listOf("3", "7"), Constants.getFromLocal(app))
        // The category ids are joined with commas and no spaces, in list order: "3" and "7" give
        // "3,7".
        assertEquals("3,7", Latest().ArrayListToCsv(arrayListOf(MainCategory("3", "", "", true, ""), MainCategory("7", "", "", true, ""))))
    }

    @Test
    fun upgradeKeepsTheOpenDatabaseFile() {
        TestHost.start()
        val helper = DatabaseHelper.getDBInstance(app)
        // The stored version is lowered to 1 and the helper closed, so the next open sees an older
        // file and runs the upgrade path. The test expects the file to still be at its path
        // afterwards.
        helper.writableDatabase.version = 1
        helper.close()
        helper.writableDatabase
        assertTrue(File(DatabaseHelper.DATABASE_PATH + "Yiddish24v2.sqlite").exists())
    }

    @Test
    fun positionSavedForANewFeedMarksItReadAndExpanded() {
        TestHost.start()
        val feeds = FeedsModule(app)
        // A position saved for an item the local store has not seen must create its record as read
        // and expanded.
        feeds.updateLastPos("8", "80", 1500.0)
        val feed = feeds.fetchNewsFeedsInfo("8", "80")
        assertEquals(1, feed.readStatus)
        assertTrue(feed.IsExpand)
    }

    @Test
    fun failedAssetCopyIsCopiedAgainOnTheNextStart() {
        TestHost.start()
        val file = File(DatabaseHelper.DATABASE_PATH + "Yiddish24v2.sqlite")
        // The nanoTime suffix gives the set-aside copy a name no other run uses.
        val kept = File(file.path + "." + System.nanoTime())
        // Other runs share the device's file: it is set aside only for these few lines.
        file.renameTo(kept)
        try {
            // The framework's system assets hold none of the app's assets, so copying the database
            // from them fails on this first start.
            startDatabase(object : ContextWrapper(app) { override fun getAssets(): AssetManager = Resources.getSystem().assets })
            // A second start with the real context must notice the failed copy and copy again, so
            // the file ends up the size of the asset.
            startDatabase(app)
            assertEquals(app.assets.open("Yiddish24v2.sqlite").readBytes().size.toLong(), file.length())
        } finally {
            // Restored in finally, so a failed assertion still puts the shared database file back.
            kept.renameTo(file)
        }
    }

    /** The app's start as far as the database goes: a new shared helper for the context. */
    private fun startDatabase(context: Context) {
        // Clearing the private static field makes getDBInstance build a new helper with the given
        // context instead of returning the one created by TestHost.start.
        DatabaseHelper::class.java.getDeclaredField("databaseHelper").apply { isAccessible = true }.set(null, null)
        DatabaseHelper.getDBInstance(context)
    }
}
