/*
 * Runs a search screen. Submitting a query saves it to the recent-search list, resets paging and
 * asks the server for the first page of items; reaching the end of the list asks for the next
 * page. Results replace the list on page 0 and are appended after that. Each result is stored as a
 * feed row, and the row the player is playing is flagged. The fragment registers with the
 * activity's player in onCreate and unregisters in onDestroy, so play, pause and stop events keep
 * that flag current. curPage and is_loading are shared by loadSearch, the response callback and
 * onloadmore.
 */
package com.telnodex.fragments

import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.adaptors.RecentSearchAdaptor
import com.telnodex.api.RetrofitClient
import com.telnodex.common.CommonHelper
import com.telnodex.common.FlurryEvent
import com.telnodex.controls.QWRecyclerView
import com.telnodex.db.DatabaseHelper
import com.telnodex.db.FeedsModule
import com.telnodex.db.RecentSearchDb
import com.telnodex.models.Feed
import com.telnodex.models.Item
import com.telnodex.models.ItemsResponse
import com.telnodex.player.PlayerStateListner
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own listener for query submission, recent-search taps, item play taps, load-more and
 * player state, so every event path ends in a method of this class.
 */
class SearchFragment : AppFragment() , SearchView.OnQueryTextListener, RecentSearchAdaptor.ListInteractionInterface,
    ItemAdaptor.ItemInterface,QWRecyclerView.LoadmoreInterface, PlayerStateListner {

    var suggesionView: RecyclerView? = null
    var recentSearchContainer: RelativeLayout? = null
    var searchResultsContainer : RelativeLayout? = null
    var mSearchView : SearchView? = null
    var searchItemsAdapter = ItemAdaptor()
    var recentSearchAdaptor = RecentSearchAdaptor()
    /**
     * Starts empty, so loadSearch sends nothing until a query has been submitted.
     */
    var searchString: String? = ""
    var recentSearchDBHelper: RecentSearchDb? = null
    var noResultsView : LinearLayout? = null
    var txtFor : TextView? = null
    /**
     * Zero-based page index sent to the server as text. Page 0 replaces the shown results and any
     * higher page appends to them.
     */
    private var curPage = 0

    var searchResultsView : QWRecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        recentSearchAdaptor.init(this)
        // Both adaptors report taps back here, and the item adaptor gets the hosting activity as
        // MainActivity, so this fragment only works inside that activity.
        searchItemsAdapter.init(activity as MainActivity, requireContext(), this, null, FeedsModule(activity))
        recentSearchDBHelper = RecentSearchDb(
            requireContext(),DatabaseHelper.getDBInstance(activity)
        )
        // This registration is paired with the unregister call in onDestroy; without that call the
        // player would keep calling a destroyed fragment.
        val player = (activity as MainActivity).player
        player?.registerListener(this)


        FlurryEvent.LogEvent("Search")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_search, container, false)
        mSearchView = view.findViewById<SearchView>(R.id.search)
        recentSearchContainer = view.findViewById<RelativeLayout>(R.id.recentSeachContainer)

        mSearchView?.setOnQueryTextListener(this)

        suggesionView = view.findViewById<RecyclerView>(R.id.searchSuggesions)
        suggesionView?.adapter = recentSearchAdaptor

        // Attaches the left-swipe-to-delete behaviour defined in itemTouchView to the
        // recent-search list.
        ItemTouchHelper(itemTouchView).attachToRecyclerView(suggesionView)

        searchResultsContainer = view.findViewById<RelativeLayout>(R.id.searchResultsContainer)
        noResultsView = view.findViewById<LinearLayout>(R.id.noResultsView)
        txtFor = view.findViewById<TextView>(R.id.txtFor)
        searchResultsView = view.findViewById<QWRecyclerView>(R.id.searchResults)
        searchResultsView?.adapter = searchItemsAdapter
        // The layout manager must already be set on the results list, otherwise the !! throws
        // while the view is created.
        searchResultsView?.setOnLoadmoreListner(this,searchResultsView?.layoutManager !!)

        // The heading and the sidebar icon share one listener, which tells them apart by view id.
        view.findViewById<TextView>(R.id.suggessionHeading).setOnClickListener(onSearchHaddingTap)

        loadRecentSearches()

        view.findViewById<ImageButton>(R.id.sidebar_icon).setOnClickListener(onSearchHaddingTap)
        return  view
    }

    /**
     * Re-reads all recent searches from the database. If the database returns null, the adaptor
     * keeps its old rows but is still redrawn.
     */
    fun loadRecentSearches() {
        val recentSearches = recentSearchDBHelper?.getRecentSearches()
        if (recentSearches != null) { recentSearchAdaptor.setItems(recentSearches) }
        recentSearchAdaptor.notifyDataSetChanged()
    }

    /**
     * Order matters: the query is stored and the list reloaded so it shows at once, then paging is
     * reset before loadSearch reads curPage. Returning true tells SearchView the submit was
     * handled.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {

        recentSearchDBHelper?.insertSearch(query)
        loadRecentSearches()
        searchString = query
        // A new query starts again from the first page
        curPage = 0
        mSearchView?.clearFocus()
        loadSearch()
        FlurryEvent.LogEvent("Searched for ",searchString)
        return true
    }

    /**
     * Nothing is filtered while typing; a search starts only on submit.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        return true
    }

    /**
     * is_loading is set before the request is queued, so onloadmore cannot start a second page
     * request while this one is pending. Example: the third page has curPage 2 and sends "2" with
     * the default item limit.
     */
    fun loadSearch() {
        if(searchString != "") {
            is_loading = true
            showLoader()
            RetrofitClient.getInstance().search( Constants.DEFAULT_ITEM_LIMIT,curPage.toString(),searchString!!).enqueue(searchResults)
        }
    }

    /**
     * Both callbacks hide the loader and clear is_loading before checking for a detached fragment,
     * so the loading state is reset even when nothing is shown.
     */
    var searchResults = object : Callback<ItemsResponse> {
        override fun onFailure(call: Call<ItemsResponse>, t: Throwable) {
            hideLoader()
            is_loading = false
            // The failed page is asked for again on the next scroll.
            if (curPage > 0) curPage--
            // An answer that comes after the user left the screen has nothing to show.
            if (activity == null) return
            Toast.makeText(requireContext(),"Something happend wrong", Toast.LENGTH_LONG).show()
        }

        override fun onResponse(call: Call<ItemsResponse>, response: Response<ItemsResponse>) {
            hideLoader()
            is_loading = false
            if (activity == null) return
            // Puts the recent-search panel in the footer state, the same call the heading tap
            // makes when the panel is not tagged as expanded.
            CommonHelper.adjustToFooter(recentSearchContainer!!)

            // Status 1 means results came back. Anything else, or an error status with no body, on
            // a later page leaves the rows already shown in place.
            if(response.body()?.status == 1) {

                var results = response.body()!!.result

                // A playing item is only marked when the player has an active audio that is
                // playing, so newly loaded rows match the player's state.
                if ((activity as MainActivity).player?.activeAudio != null && (activity as MainActivity).player?.mediaPlayer !!.isPlaying)   {
                    var itemPlaying = results.find { it.id == (activity as MainActivity).player?.activeAudio!!.id }
                    if(itemPlaying != null) { itemPlaying.itemPlaying = true }
                }

                // Each result is recorded as a Feed built from its category id and item id, so
                // categoryid must be a non-null numeric string.
                for(i in results) { feedsModule?.insertFeedsInfo(
                    Feed(0, i.categoryid!!.toInt(),i.id.toInt(),0,false)
                ) }

                // Example: a new query at page 0 shows only its own rows, and the next scroll at
                // page 1 appends below them.
                if(curPage == 0) {
                    searchItemsAdapter.items = results
                } else {
                    searchItemsAdapter.addItems(results)
                }

                notifyDatasetChanged()

            } else {
                // A non-success status on the first page clears the list, so the empty-state view
                // appears with the query text.
                if(curPage == 0) {
                    searchItemsAdapter.removeAllItems()
                    notifyDatasetChanged()
                }

            }
        }
    }

    /**
     * Chooses between the result list and the empty-state view from the adaptor's row count.
     * Example: an empty search for jazz shows the no-results view with "for jazz".
     */
    fun notifyDatasetChanged() {
        if(searchItemsAdapter.itemCount > 0) {
            noResultsView?.visibility = View.GONE
            searchResultsView?.visibility = View.VISIBLE
        } else {
            noResultsView?.visibility = View.VISIBLE
            searchResultsView?.visibility = View.GONE
            txtFor?.text = "for "+searchString
        }
        searchItemsAdapter.notifyDataSetChanged()
    }

    /**
     * On the heading, the tag value "YES" picks adjustToNormal, and any other value, including no
     * tag, picks adjustToFooter. The sidebar icon acts as a back press.
     */
    var onSearchHaddingTap = View.OnClickListener { v ->
        if(v?.id == R.id.suggessionHeading) {
            if(recentSearchContainer!!.getTag(R.string.expanded) == "YES") {
                CommonHelper.adjustToNormal(recentSearchContainer!!)
            } else {
                CommonHelper.adjustToFooter(recentSearchContainer!!)
            }
        } else if(v?.id == R.id.sidebar_icon) {
            activity?.onBackPressed()
        }
    }

    /**
     * setQuery with submit true goes through onQueryTextSubmit, so a tapped recent search is saved
     * again, moved through the list reload and searched from page 0.
     */
    override fun listItemClicked(searchstring: String) {
        mSearchView?.setQuery(searchstring,true)
    }

    /**
     * A drag-direction value of 0 disables dragging; only a left swipe is handled.
     */
    var itemTouchView = object: ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            Toast.makeText(requireContext(),"on Move",Toast.LENGTH_SHORT).show()
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The search text is read from the adaptor before removeAt drops that row; reversing
            // the two lines would delete the wrong database entry.
            recentSearchDBHelper?.removeSearch(recentSearchAdaptor.getItemAt(viewHolder.adapterPosition))
            recentSearchAdaptor.removeAt(viewHolder.adapterPosition)
            recentSearchAdaptor.notifyDataSetChanged()
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {



            // The getColor form that takes a theme exists only from API 23; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                RecyclerViewSwipeDecorator.Builder(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
                    .addBackgroundColor(
                        resources.getColor(android.R.color.holo_red_dark, context?.theme)
                    )
                    .setSwipeLeftLabelColor(
                        resources.getColor(android.R.color.white, context?.theme)
                    )
                    .addSwipeLeftLabel("Delete")
                    .create()
                    .decorate()

            } else {
                RecyclerViewSwipeDecorator.Builder(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive
                )
                    .addBackgroundColor(resources.getColor(android.R.color.holo_red_dark))
                    .setSwipeLeftLabelColor(resources.getColor(android.R.color.white))
                    .addSwipeLeftLabel("Delete")
                    .create()
                    .decorate()
            }

            // The red background and "Delete" label are painted first, then the default drawing
            // moves the row over them.
            super.onChildDraw(
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }

    }
    
    override fun onPlayStop(item: Item) {
        stopMusicUpdate(item)
    }

    /**
     * Clears the playing flag on the row whose id matches the stopped item, then redraws the list.
     */
    fun stopMusicUpdate(item: Item) {
        val items = searchItemsAdapter.items
        val playingItem = items.find { it.id == item.id }
        playingItem?.itemPlaying = false
        searchItemsAdapter.items = items
        searchItemsAdapter.notifyDataSetChanged()
    }

    override fun onPlayStart(item: Item) {
       // Starting and preparing both mark the row as playing, so it is highlighted before the
       // audio begins.
       markListItemPlay(item,searchItemsAdapter)
    }

    override fun onPlayPreparing(item: Item) {
        super.onPlayPreparing(item)
        markListItemPlay(item,searchItemsAdapter)
    }

    /**
     * A pause is shown the same way as a stop.
     */
    override fun onPlayPause(item: Item) {
        stopMusicUpdate(item)
    }

    override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) {
        // Empty
    }

    /**
     * Must run before the fragment is gone, since the cast needs the activity to still be
     * attached.
     */
    override fun onDestroy() {
        (activity as MainActivity).player?.unregisterListner(this)
        super.onDestroy()
    }

    override fun playButtonClicked(
        items: ArrayList<Item>,
        idx: Int,
        holder: ItemAdaptor.musicViewHolder, feed: Feed
    ) {
        // Hands the list, the tapped index and its feed to playItem.
        playItem(items,idx,feed)
    }

    /**
     * Ignored while a request is pending. The page is advanced before loadSearch reads it; if that
     * page fails, onFailure steps it back. Example: when page 1 fails, curPage returns to 0 and
     * the next scroll asks for page 1 again.
     */
    override fun onloadmore() {
        if(!is_loading) {
            ++curPage
            loadSearch()
        }
    }


}
