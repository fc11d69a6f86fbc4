package com.telnodex

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import com.telnodex.activities.MainActivity
import com.telnodex.Constants.Constants
import com.telnodex.api.RetrofitClient
import com.telnodex.common.MessagingService
import com.telnodex.common.UserConfig
import com.telnodex.db.DatabaseHelper
import com.telnodex.player.QWPlayer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubWebService
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Does the host's part for the app under Robolectric: the device's database folder and media store,
 * the stub web service as the app's base URL, the push provider's token, and the player service
 * that bindService hands out.
 */
object TestHost {
    val server: StubWebService by lazy { StubWebService.start(0) }

    fun start(): QWPlayer {
        File(DatabaseHelper.DATABASE_PATH).mkdirs()
        // A new application per test: drop the singletons that hold the previous one.
        for ((type, field) in listOf(DatabaseHelper::class.java to "databaseHelper", UserConfig::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Constants.videoPlayer = null
        Constants.adAlreadyyBeingPlayed = false
        RetrofitClient.baseUrl = server.baseUrl()
        server.adTurns.clear()
        val app = RuntimeEnvironment.getApplication()
        // Android installs the manifest's content providers; Picasso's gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.telnodex.com.squareup.picasso")
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        // The push provider hands a new install its token, on a thread of its own.
        token = "token-" + System.nanoTime()
        val messaging = Robolectric.buildService(MessagingService::class.java).create().get()
        thread { messaging.onNewToken(token) }.join()
        val player = Robolectric.buildService(QWPlayer::class.java).create().startCommand(0, 0).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, QWPlayer::class.java), player.onBind(null))
        return player
    }

    /** A base URL on this machine where nothing listens, so each request fails. */
    fun unreachableUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/"

    /** The push token the provider handed this install. */
    var token = ""

    /** Runs the main looper until the condition holds, as the device would while the network answers. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The device's clock runs on too, so timers and the players' positions move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts of the shown TextViews below the view, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}

/** The device's media store, as far as apps use it: each inserted image is kept in a file. */
class MediaStoreHost : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, "media-" + uri.lastPathSegment)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(uri, System.nanoTime())
        file(item).createNewFile()
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = if (file(uri).exists()) 1 else 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri) = "image/jpeg"
}

/** MainActivity started as the launcher does, with Home shown. */
fun startMain(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    TestHost.waitFor("Home") { (activity.findViewById<RecyclerView>(R.id.homeFooterSectionsView)?.adapter?.itemCount ?: 0) > 0 }
    return activity
}

fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

fun RecyclerView.count() = adapter?.itemCount ?: 0

/** The texts of the list's shown rows. */
fun RecyclerView.texts(): List<String> = (0 until childCount).flatMap { TestHost.texts(getChildAt(it)) }

/** Lays the list out now, as the next frame would, so pending row changes are bound. */
fun RecyclerView.relayout() {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
}

/** Lets the app run for a while on the device's clock. */
fun TestHost.idle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitFor("$ms ms", ms + 5000) { System.currentTimeMillis() >= end }
}
