/*
 * A fragment that shows a paged list of items from one of three API lists chosen by mode, with a
 * category filter panel in "latest" mode. In onCreate it fetches the categories, and
 * categoryCallback restores the saved selections. initSavedFiltersandLoad then saves the selected
 * ids, fills the chip list and requests page zero. Each items request is queued with this fragment
 * as the callback: page zero replaces the list and later pages append. curPage and is_loading are
 * shared by load-more, apply, chip removal and the response handlers. The player listener
 * callbacks switch the playing flag on matching rows.
 */
package com.telnodex.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telnodex.Constants.Constants
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.adaptors.MainCategoryAdaptor
import com.telnodex.api.RetrofitClient
import com.telnodex.common.FlurryEvent
import com.telnodex.controls.QWRecyclerView
import com.telnodex.controls.RTLGridLayout
import com.telnodex.models.Feed
import com.telnodex.models.Item
import com.telnodex.models.ItemsResponse
import com.telnodex.models.MainCategoriesResponse
import com.telnodex.models.MainCategory
import com.telnodex.player.PlayerStateListner

import net.cachapa.expandablelayout.ExpandableLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is itself the Retrofit callback for item pages, so every mode's request goes
 * through enqueue(this) and lands in the onResponse and onFailure below.
 */
class Latest: AppFragment(),
    MainCategoryAdaptor.ListInteractionInterface,
    View.OnClickListener,
    ItemAdaptor.ItemInterface,
    Callback<ItemsResponse>,
    QWRecyclerView.LoadmoreInterface,
    PlayerStateListner
{
    private var filterList: RecyclerView?=null
    private var filterSelector: ExpandableLayout?=null
    private var overLayView: View?=null
    private var itemList: QWRecyclerView?=null
    private var btnApply: TextView?=null
    private var btnSelectAll: TextView?=null
    private var btnDeSelectAll: TextView?=null
    private var selectedFilterList: RecyclerView?=null
    private var sub_filter_layout: LinearLayout?=null
    // Zero-based page index, sent as a string; zero makes onResponse replace the list, higher
    // values make it append, and apply and chip removal reset it to zero.
    private var curPage: Int=0

    // Read in onCreateView for filter visibility and in every load to pick the endpoint, so it has
    // to be set before the view is created.
    var mode = "latest"  // podcast | editorpic
    var title = "לעצט אפדעיטס"

    var filterCategories = ArrayList<MainCategory>()
    var handler: Handler?=null
    // Posted with a delay by btnRemoveClicked and removed again in onDestroy.
    var loadFromRunnable = Runnable {
        loadItemsFromApi()
    }

    private val filtersAdaptor = MainCategoryAdaptor()
    private val selectedFiltersAdaptor = MainCategoryAdaptor()
    private val itemsAdaptor = ItemAdaptor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to the main looper, so the delayed reload runs on the UI thread.
        handler = Handler(Looper.getMainLooper())
        filtersAdaptor.init(this, "FILTER")
        selectedFiltersAdaptor.init(this, "SELECTEDFILTER")

        // Items are only requested once this category call answers, with or without a body, so the
        // first page waits on it.
        RetrofitClient.getInstance().getMainCategories().enqueue(categoryCallback)

        // The `!!` makes creation throw unless feedsModule is already set.
        itemsAdaptor.init((activity as MainActivity), requireContext(), this, null, feedsModule!!)
        (activity as MainActivity).player?.registerListener(this)
        FlurryEvent.LogEvent("Latest")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Three columns for the category grid.
        val gridLayoutManager = RTLGridLayout(requireContext(), 3)
        val view = inflater.inflate(R.layout.fragment_latest, container, false)
        view.findViewById<TextView>(R.id.filters).setOnClickListener(this)
        filterList = view.findViewById(R.id.list_category)
        sub_filter_layout = view.findViewById(R.id.sub_filter_layout)
        selectedFilterList = view.findViewById(R.id.sub_filter_recycler)
        filterSelector = view.findViewById(R.id.expandable_layout)
        overLayView = view.findViewById(R.id.overlay_layout)
        itemList = view.findViewById(R.id.itemList)
        btnApply = view.findViewById(R.id.btn_apply)
        btnSelectAll = view.findViewById(R.id.btn_select_all)
        btnDeSelectAll = view.findViewById(R.id.btn_deselect_all)
        btnApply!!.setOnClickListener(this)
        btnDeSelectAll!!.setOnClickListener(this)
        btnSelectAll!!.setOnClickListener(this)
        view.findViewById<ImageView>(R.id.home).setOnClickListener(this)
        val lm = LinearLayoutManager(requireContext())
        itemList!!.layoutManager = lm
        itemList!!.setOnLoadmoreListner(this, lm)
        itemList!!.adapter = itemsAdaptor
        filterList?.layoutManager = gridLayoutManager
        filterList?.adapter = filtersAdaptor

        // Stays hidden until observeSelectedItemsChange finds at least one selected category.
        sub_filter_layout?.visibility = View.GONE
        selectedFilterList?.adapter = selectedFiltersAdaptor
        // The reverse-layout flag is true, so chips are laid out from the end of the row.
        selectedFilterList?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, true)


        //setting up title
        bindInnerHeader(view, title)
        // Only "latest" mode shows the filter button and chips; the other modes' endpoints are
        // called without category ids.
        if(mode != "latest"){
            view.findViewById<TextView>(R.id.filters).visibility = View.GONE
            selectedFilterList?.visibility = View.GONE
            if(mode == "editorpic") {
            }

        }else{
            view.findViewById<TextView>(R.id.filters).visibility = View.VISIBLE
            selectedFilterList?.visibility = View.VISIBLE
        }

        return view
    }

    var categoryCallback: Callback<MainCategoriesResponse> = object : Callback<MainCategoriesResponse> {
        override fun onResponse(
            call: Call<MainCategoriesResponse>,
            response: Response<MainCategoriesResponse>
        ) {
            // An error status has no body: the items load without filters, as on a failure.
            filterCategories = response.body()?.result ?: return loadItemsFromApi()
            // The response builds new category objects, so the saved selection is matched back by
            // id.
            val selectedCatsID = Constants.getFromLocal(context)
            if (selectedCatsID != null) {
                for (cat in filterCategories) {
                    if (selectedCatsID.contains(cat.id)) {
                        cat.selected = true
                    }
                }
            }
            filtersAdaptor.categories = filterCategories
            filtersAdaptor.notifyDataSetChanged()
            initSavedFiltersandLoad()
        }

        // Without categories there are no filters, but the items still load.
        override fun onFailure(call: Call<MainCategoriesResponse>, t: Throwable){
            loadItemsFromApi()
        }
    }

    fun initSavedFiltersandLoad(){
        observeSelectedItemsChange()
        loadItemsFromApi()
    }
    // Toggles only the panel state; nothing is saved or reloaded until Apply runs
    // observeSelectedItemsChange and loadItemsFromApi.
    override fun listItemClicked(category: MainCategory) {
        val idx = filterCategories.indexOf(category)
        filterCategories[idx].selected = !filterCategories[idx].selected
        filtersAdaptor.categories = filterCategories
        filtersAdaptor.notifyDataSetChanged()
    }


    // Derives the chips from the selected flags, persists their ids and redraws both lists; for
    // categories A (selected), B and C (selected) it shows chips A and C, saves [A.id, C.id] and
    // makes the chip row visible.
    fun observeSelectedItemsChange(){
        val selectedFilters = ArrayList<MainCategory>()

        filterCategories.forEachIndexed { index, category ->
            if (category.selected) {
                selectedFilters.add(category)
            }
        }

        if (selectedFilters.size>0) {
            sub_filter_layout?.visibility = View.VISIBLE
        } else{
            sub_filter_layout?.visibility = View.GONE
        }

        val selectedCatsID = ArrayList<String>()
        for (i in selectedFilters.indices) {
            selectedCatsID.add(selectedFilters[i].id)
        }

        Constants.saveInLocal(context,selectedCatsID)


        selectedFiltersAdaptor.categories = selectedFilters
        selectedFiltersAdaptor.notifyDataSetChanged()

        filtersAdaptor.categories = filterCategories
        filtersAdaptor.notifyDataSetChanged()

    }

    // The overlay is shown and hidden together with the panel.
    fun collapseFilterView(){
        filterSelector?.collapse()
        overLayView?.visibility = View.GONE
    }

    fun expandFilterView(){
        filterSelector?.expand(true)
        overLayView?.visibility = View.VISIBLE
    }
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_apply->{
                observeSelectedItemsChange()
                collapseFilterView()
                // Back to page zero so the response replaces the list instead of appending to it.
                curPage = 0
                loadItemsFromApi()
            }
            R.id.filters->{
                if(filterSelector!!.isExpanded){
                    collapseFilterView()
                }else{
                    expandFilterView()
                }
            }
            // Select all and deselect all change only the panel, like a single tap; Apply is still
            // needed to save and reload.
            R.id.btn_select_all->{
                for (cat in filterCategories){
                    cat.selected = true
                }
                filtersAdaptor.categories = filterCategories
                filtersAdaptor.notifyDataSetChanged()
            }
            R.id.btn_deselect_all->{
                for (cat in filterCategories){
                    cat.selected = false
                }
                filtersAdaptor.categories = filterCategories
                filtersAdaptor.notifyDataSetChanged()
            }
            R.id.home -> {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * The x button of a selected filter was clicked: deselects the category
     * and reloads the items after a short delay.
     */
    override fun btnRemoveClicked(category: MainCategory) {
        // Unlike a tap in the panel, removing a chip takes effect at once: the selection is saved
        // and the list reloads from page zero.
        val idx = filterCategories.indexOf(category)
        filterCategories[idx].selected = false
        observeSelectedItemsChange()
        curPage = 0

        // Cancelling before reposting makes the delay a debounce: removing two chips within a
        // second sends only one request.
        handler?.removeCallbacks(loadFromRunnable)
        handler?.postDelayed(loadFromRunnable, 1000)

        super.btnRemoveClicked(category)
    }

    override fun playButtonClicked(items: ArrayList<Item>,idx: Int,holder: ItemAdaptor.musicViewHolder,feed: Feed) {
        playItem(items, idx, feed)
    }

    override fun onFailure(call: Call<ItemsResponse>, t: Throwable) {
        // Clearing the flag lets onloadmore request again.
        is_loading = false
        hideLoader()
        // The failed page is asked for again on the next scroll.
        if (curPage > 0) curPage--
    }

    override fun onResponse(call: Call<ItemsResponse>, response: Response<ItemsResponse>) {
        is_loading = false
        hideLoader()
        // The response can arrive after the fragment left its activity, and the casts below need
        // MainActivity.
        if (activity == null){
            return
        }

        var items: ArrayList<Item>
        if(response.body()?.result != null) {
            items = response.body()!!.result
            var playingItem: Item? = null
            // Marks the row of the active audio so the play state survives a reload; this holds
            // only while the media player is actually playing, not when paused.
            if ((activity as MainActivity).player?.activeAudio != null && (activity as MainActivity).player?.mediaPlayer!!.isPlaying){
                for(item in items){
                    if(item.id == (activity as MainActivity).player?.activeAudio!!.id){
                        playingItem = item
                        break
                    }
                }
                playingItem?.itemPlaying = true
            }

            // Records every received item in feedsModule, with its category id and item id parsed
            // as integers.
            items.forEach {
                feedsModule?.insertFeedsInfo(
                    Feed(
                        0,
                        Integer.parseInt(it.categoryid!!),
                        Integer.parseInt(it.id),
                        0,
                        false
                    )
                )
            }

            // Page zero replaces the list, and any later page is appended.
            if (curPage == 0) {
                itemsAdaptor.items = items
            } else {
                itemsAdaptor.addItems(items)
            }

        }

        // Runs even when the body has no result, which redraws the list unchanged.
        itemsAdaptor.notifyDataSetChanged()
    }

    override fun onloadmore() {
        // The flag stops a second page increment while a request is in flight; from page 2 a
        // scroll asks for 3, and if that fails onFailure steps back to 2, so the next scroll asks
        // for 3 again.
        if(!is_loading) {
            curPage++
            loadItemsFromApi()
        }
    }



    fun loadItemsFromApi(){
        is_loading = true
        showLoader()
        // The selected ids only reach the "latest" endpoint; the other two calls ignore them.
        val selectedCeList = ArrayList<MainCategory>()
        filterCategories.forEach {
            if(it.selected){
                selectedCeList.add(it)
            }
        }
        if(mode == "podcast") {
            RetrofitClient.getInstance().videoPodcastItems(Constants.DEFAULT_ITEM_LIMIT, curPage.toString()).enqueue(this)
        }else if(mode == "editorpic"){
            RetrofitClient.getInstance().popularItems(Constants.DEFAULT_ITEM_LIMIT, curPage.toString()).enqueue(this)
        } else{
            RetrofitClient.getInstance().latestItems(Constants.DEFAULT_ITEM_LIMIT, curPage.toString(),ArrayListToCsv(selectedCeList))
                .enqueue(this)
        }
    }

    // Joins the ids with commas and trims the trailing one: ids "4" and "9" build "4,9," and
    // return "4,9".
    fun ArrayListToCsv(items: ArrayList<MainCategory>): String {
        var result = ""
        for(item in items){
            result += item.id + ","
        }
        return result.trimEnd(',')
    }

    override fun onPlayStop(item: Item) {
        stopMusicUpdate(item)
    }

    // indexOf finds the row position by equality, and the flag is then cleared on the element with
    // the same id; the "play_pause" payload is handed to the adapter's bind so only that row is
    // rebound with it.
    fun stopMusicUpdate(item: Item){
        val items = itemsAdaptor.items
        val idx = items.indexOf(item)
        if(idx >= 0){
            items.find { item.id == it.id }?.itemPlaying = false
            itemsAdaptor.items = items
            itemsAdaptor.notifyItemChanged(idx, "play_pause")
        }
    }

    override fun onPlayStart(item: Item) {
        markListItemPlay(item, itemsAdaptor)
    }

    // The base handling runs first, then the row is marked as playing while it prepares.
    override fun onPlayPreparing(item: Item) {
        super.onPlayPreparing(item)
        markListItemPlay(item, itemsAdaptor)
    }

    // Pause and stop both clear the row's playing flag.
    override fun onPlayPause(item: Item) {
        stopMusicUpdate(item)
    }

    // Removes the listener registered in onCreate, so the player stops calling back into this
    // fragment, and drops a pending reload, so it cannot run on the destroyed fragment.
    override fun onDestroy() {
        (activity as MainActivity).player?.unregisterListner(this)
        handler?.removeCallbacks(loadFromRunnable)
        super.onDestroy()
    }

    // Playback progress is not shown in this list.
    override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) {

    }
}
