/*
 * Sets up the drawer menu, the notification and image switches and the player bar, then binds the
 * player service. When the binding arrives, onPlayerBound registers this activity as a player
 * listener, shows Home in an empty container and opens any item named by an "itemId" extra. That
 * item is fetched from the server, and its callback opens the Items fragment for the item's sub
 * category. Every later fragment change goes on the back stack. The player callbacks show the bar
 * with the current item's title, or hide it on stop.
 */
package com.telnodex.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.api.RetrofitClient
import com.telnodex.common.FlurryEvent
import com.telnodex.common.UserConfig
import com.telnodex.fragments.Category
import com.telnodex.fragments.Contact
import com.telnodex.fragments.Home
import com.telnodex.fragments.Items
import com.telnodex.fragments.Latest
import com.telnodex.fragments.SearchFragment
import com.telnodex.models.GenericResponse
import com.telnodex.models.Item
import com.telnodex.models.ItemDetail
import com.telnodex.models.MainCategory
import com.telnodex.models.SubCategory
import com.telnodex.player.PlayerStateListner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The app's start: the screens as fragments inside a drawer, and a bar for the item the player
 * holds. Home opens once the player service is bound, so every screen finds the player.
 */
class MainActivity : AppActivity(), PlayerStateListner {

    private var playerBar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Goes through AppActivity's setter, so openFromDrawer can close this drawer.
        drawerLayout = findViewById(R.id.drawer_layout)
        playerBar = findViewById(R.id.playerBar)
        playerBar?.setOnClickListener { startActivity(Intent(this, PlayerActivity::class.java)) }
        FlurryEvent.init(this)
        val config = UserConfig.getInstance(this)
        // Copies the stored image setting into the shared flag before any fragment is shown.
        Constants.imagesEnabled = config.getIsImagesEnabled()
        findViewById<TextView>(R.id.menuContact).setOnClickListener { openFromDrawer(Contact()) }
        findViewById<TextView>(R.id.menuPodcast).setOnClickListener { loadLatestFragment("podcast", getString(R.string.podcasts)) }
        findViewById<TextView>(R.id.menuEditorPic).setOnClickListener { loadLatestFragment("editorpic", getString(R.string.editor_picks)) }
        val notifications = findViewById<SwitchCompat>(R.id.switchNotifications)
        notifications.isChecked = config.getSettings()
        // Each change stores "1" or "0" and sends it to the server with the saved token; a missing
        // token goes as an empty string, and the answer is ignored.
        notifications.setOnCheckedChangeListener { _, checked ->
            val enabled = if (checked) "1" else "0"
            config.saveSettings(enabled)
            RetrofitClient.getInstance().saveToken(config.getToken() ?: "", enabled).enqueue(onTokenSaved)
        }
        val images = findViewById<SwitchCompat>(R.id.switchImages)
        images.isChecked = Constants.imagesEnabled
        images.setOnCheckedChangeListener { _, checked ->
            config.saveImageVideoSetting(if (checked) "1" else "0")
            // The flag is read back from config rather than taken from checked, so it always
            // matches the stored setting.
            Constants.imagesEnabled = config.getIsImagesEnabled()
        }
        // Home is not shown here; it waits for onPlayerBound, once the player exists.
        bindPlayerService()
    }

    override fun onPlayerBound() {
        player?.registerListener(this)
        // The service outlives activities, so an item may already be loaded; the bar then shows at
        // once.
        player?.activeAudio?.let { showPlayerBar(it) }
        // After a recreation the fragment manager restores the previous fragment, so Home is added
        // only when the container is empty.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, Home()).commit()
        }
        // The launch intent is handled only here, since the item is played once the player is
        // there.
        openItemOf(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Before the binding arrives, setIntent only stores the intent, and onPlayerBound reads it
        // later.
        if (player != null) openItemOf(intent)
    }

    /** A tapped push notification hands its data on as extras: the item to open and play. */
    private fun openItemOf(intent: Intent) {
        val itemId = intent.getStringExtra("itemId") ?: return
        // Removing the extra keeps a later call on the same intent, such as a second binding, from
        // opening the item again.
        intent.removeExtra("itemId")
        RetrofitClient.getInstance().getItemDetail(itemId).enqueue(onItemDetailReceived)
    }

    override fun onDestroy() {
        // The started service outlives this activity, so the listener is removed before unbinding
        // to keep it from calling a destroyed activity.
        player?.unregisterListner(this)
        unbindService(playerConnection)
        super.onDestroy()
    }

    private fun openFragment(fragment: Fragment) {
        // With the back stack, Back returns to the previous screen instead of leaving the app.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
            .addToBackStack(null).commit()
    }

    private fun openFromDrawer(fragment: Fragment) {
        // The drawer closes first, so the new screen is not hidden behind it.
        drawerLayout?.closeDrawer(GravityCompat.START)
        openFragment(fragment)
    }

    fun openCategoryFragment(category: MainCategory) {
        // Category receives its MainCategory as JSON text.
        openFragment(Category.newInstance(Gson().toJson(category)))
    }

    fun SubbCategoryFragment(category: SubCategory) {
        openFragment(Items.newInstance(Gson().toJson(category)))
    }

    fun loadSearchFragment() {
        openFragment(SearchFragment())
    }

    fun loadLatestFragment(mode: String, title: String) {
        val latest = Latest()
        latest.mode = mode
        // An empty title leaves the fragment's own title as it is.
        if (title.isNotEmpty()) latest.title = title
        openFromDrawer(latest)
    }

    /** Opens the sub category of the item at the item's page, with the item highlighted and played. */
    val onItemDetailReceived = itemDetailCallback(true)

    /** Opens the sub category of the item with the item highlighted, without playing it. */
    val onItemDetailReceivedWithoutPlay = itemDetailCallback(false)

    /**
     * Builds a SubCategory from the item's category id and name, the item id and the play flag,
     * adds the page from the response and opens it. A missing body or result does nothing, and a
     * failed call is ignored.
     */
    private fun itemDetailCallback(play: Boolean) = object : Callback<ItemDetail> {
        override fun onResponse(call: Call<ItemDetail>, response: Response<ItemDetail>) {
            val item = response.body()?.result ?: return
            val category = SubCategory(item.categoryid, item.categoryName, item.id, play)
            category.page = response.body()?.page
            SubbCategoryFragment(category)
        }

        override fun onFailure(call: Call<ItemDetail>, t: Throwable) {}
    }

    /**
     * Token answers and failures are ignored; the setting is already stored locally.
     */
    private val onTokenSaved = object : Callback<GenericResponse> {
        override fun onResponse(call: Call<GenericResponse>, response: Response<GenericResponse>) {}
        override fun onFailure(call: Call<GenericResponse>, t: Throwable) {}
    }

    private fun showPlayerBar(item: Item) {
        playerBar?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.playerBarTitle).text = item.title
    }

    /**
     * Preparing and starting both show the bar, so the title appears before playback begins.
     */
    override fun onPlayPreparing(item: Item) = showPlayerBar(item)

    override fun onPlayStart(item: Item) = showPlayerBar(item)

    /**
     * On pause the bar stays, so the user can go back to the player.
     */
    override fun onPlayPause(item: Item) {}

    override fun onPlayStop(item: Item) {
        // Stop is the only callback that hides the bar.
        playerBar?.visibility = View.GONE
    }

    /**
     * Progress is not shown on this screen.
     */
    override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) {}
}
