/*
 * Shows a paged list of items for one subcategory, which arrives as JSON in the fragment
 * arguments, and keeps each row's playing state in step with the activity's player. onCreate
 * decodes the category, works out the starting page, starts the first request and registers for
 * player events. onCreateView connects the adapter and scroll-driven load-more to the list. Each
 * response marks the playing row, stores feed rows, appends the items and then handles a pending
 * deep-linked item. The is_loading and curPage fields are shared by the request, its callbacks and
 * load-more.
 */
package com.telnodex.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.telnodex.Constants.Constants.Companion.DEFAULT_ITEM_LIMIT
import com.telnodex.Constants.Constants.Companion.videoPlayer
import com.telnodex.R
import com.telnodex.activities.MainActivity
import com.telnodex.adaptors.ItemAdaptor
import com.telnodex.adaptors.ItemAdaptor.ItemInterface
import com.telnodex.adaptors.ItemAdaptor.musicViewHolder
import com.telnodex.api.RetrofitClient
import com.telnodex.common.FlurryEvent
import com.telnodex.controls.QWRecyclerView
import com.telnodex.controls.QWRecyclerView.LoadmoreInterface
import com.telnodex.db.FeedsModule
import com.telnodex.models.Feed
import com.telnodex.models.Item
import com.telnodex.models.ItemsResponse
import com.telnodex.models.SubCategory
import com.telnodex.player.PlayerStateListner
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Items : AppFragment(),Callback<ItemsResponse>, ItemInterface,
    PlayerStateListner, LoadmoreInterface {
    private var category: SubCategory? =null
    private var curPage:Int = 0
    private var subCategoryView:QWRecyclerView?=null
    private  val itemsAdaptor:ItemAdaptor = ItemAdaptor()

    companion object {
        @JvmStatic
        fun newInstance(category: String): Items {
            val fragment = Items()
            val args = Bundle()
            args.putString("category", category)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the argument is absent, category stays null, so no first request is made.
            category = Gson().fromJson(it.getString("category"), SubCategory::class.java)
            FlurryEvent.LogEvent("Sub Category", category?.name)
        }
        category?.page?.let {
            // Integer division turns an item offset into a page index; with a limit of 20, a page
            // value of 45 gives curPage 2.
            curPage = it / DEFAULT_ITEM_LIMIT.toInt()
        }
      category?.let {
          loadItemsFromApi(it)
      }

        (activity as MainActivity).player?.registerListener(this)
    }


    override fun onResume() {
        super.onResume()


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment

        val rootView = inflater.inflate(R.layout.fragment_items, container, false)

        subCategoryView  = rootView.findViewById(R.id.subCategoryView)
        var layoutmanager =  LinearLayoutManager(activity)


        bindInnerHeader(rootView,category?.name)
        // The category must be decoded by this point, because its id is passed to the adapter for
        // its rows.
        itemsAdaptor.init((activity as MainActivity),requireContext(),this,category!!.id,FeedsModule(activity))

        subCategoryView!!.layoutManager = layoutmanager
        // The list calls onloadmore on this fragment when scrolling needs the next page.
        subCategoryView!!.setOnLoadmoreListner(this,layoutmanager)

        subCategoryView!!.adapter = itemsAdaptor
        return rootView

    }

    override fun onFailure(call: Call<ItemsResponse>, t: Throwable) {
        // Clearing the flag lets the next onloadmore send a request again.
        is_loading = false
        hideLoader()
        // The failed page is asked for again on the next scroll.
        if (curPage > 0) curPage--
    }

    override fun onResponse(call: Call<ItemsResponse>, response: Response<ItemsResponse>) {
        is_loading = false
        hideLoader()
        // If the body or its result is null, nothing is added, but the list is still refreshed and
        // the deep-link step still runs.
        if(response.body()?.result != null) {
            var result: ArrayList<Item> = response.body()!!.result
            var activeItem = (activity as? MainActivity)?.player?.activeAudio
            // A row is flagged only while audio is actually playing, and only the first row whose
            // id matches the active audio is flagged.
            if (activeItem!=null && ((activity as? MainActivity)?.player?.mediaPlayer?.isPlaying == true)){
                for (item in result) {
                    if (item.id == (activity as MainActivity).player?.activeAudio!!.id) {
                        item.itemPlaying = true
                        break
                    }
                }
            }


            result.forEach { item ->
                feedsModule?.insertFeedsInfo(Feed(0, category!!.id.toInt(), item.id.toInt(), 0, false))
            }



            itemsAdaptor.addItems(result)
            result.forEach { item ->
                feedsModule?.insertFeedsInfo(Feed(0, category!!.id.toInt(), item.id.toInt(), 0, false))
            }
        }
         itemsAdaptor.notifyDataSetChanged()

        // This runs after every response, but it acts only while category.itemId is still set.
        playDefaultItem()

     }

    fun playDefaultItem(){
        Log.d("DEEP LINK","HERE")
        if(category?.itemId!=null){
            Log.d("DEEP LINK",category?.id.toString())
            var items = itemsAdaptor.items
           // The search covers only rows loaded so far, so a deep-linked item beyond the first
           // response is not found.
           var idx = items.indexOfFirst { it.id == category?.itemId }
            Log.d("DEEP LINK ","inddex is "+idx)
            if(idx>=0){
                subCategoryView?.let {

                   var layoutmanager=  it.layoutManager
                    layoutmanager?.scrollToPosition(idx)
                }

                var item = items[idx]
                Log.d("DEEP LINK",item.toString())
                // The stored feed row for this item is passed on to playback.
                var feed:Feed?= feedsModule?.fetchNewsFeedsInfo(item.categoryid,item.id)
                // Refresh the deep-linked row on the main thread after a short delay
                Timer().let { timer -> timer.schedule(object : TimerTask() {
                    override fun run() {
                        Handler(Looper.getMainLooper()).post {
                            itemsAdaptor.notifyItemChanged(idx,"animate")
                                    }
                        println("Executing code after delay")
                        // Ends the timer's thread once its one task has run.
                        timer.cancel()
                    }
                }, 500) }
                if(category?.doPlayItem == true){
                    playItem(items,idx,feed!!)
                }
            }
            // The target is cleared whether or not it was found, so a deep link is handled by at
            // most one response.
            category?.itemId=null

        }
    }
    override fun playButtonClicked(items:ArrayList<Item>,idx: Int, holder: musicViewHolder, feed: Feed) {

        playItem(items,idx,feed)


    }
    override fun onPlayStop(item: Item) {
        stopMusicUpdate(item)
    }
    /**
     * Looks up the row's position with indexOf and then clears the flag on the row with the same
     * id. Only that row is refreshed, using the "play_pause" payload.
     */
    fun stopMusicUpdate(item:Item){

        var items = itemsAdaptor.items
        var idx = items.indexOf(item)
        if(idx>=0){
            items.find { it.id == item.id }?.itemPlaying=false
            itemsAdaptor.items = items
            itemsAdaptor.notifyItemChanged(idx, "play_pause");
        }
    }
    override fun onPlayStart(item: Item) {
        // Starting and preparing playback both mark the row through the shared markListItemPlay
        // helper.
        markListItemPlay(item,itemsAdaptor)
    }

    override fun onDestroy() {
        (activity as MainActivity).player?.unregisterListner(this)
        super.onDestroy()

    }

    override fun onProgressUpdate(currentPos: Long, duration: String, durationReverse: String) {
    }

    override fun onPlayPreparing(item: Item) {
        super.onPlayPreparing(item)
        markListItemPlay(item,itemsAdaptor)
    }

    override fun onPlayPause(item: Item) {
       stopMusicUpdate(item)
    }

    fun loadItemsFromApi(it: SubCategory) {
        is_loading = true
        showLoader()
        // The page number is sent as text, with items sorted by created_date in descending order.
        // Passing this fragment to enqueue makes onResponse or onFailure receive the result.
        RetrofitClient.instance.getCategoryItems(it.id, DEFAULT_ITEM_LIMIT, curPage.toString(), "created_date", "desc").enqueue(this)
            

    }

    override fun onloadmore() {
        // The guard stops overlapping requests. curPage is advanced before the request, and
        // onFailure moves it back.
        if(!is_loading){
            curPage++
            loadItemsFromApi(category!!)
        }

    }

    override fun onPause() {

        // The shared videoPlayer is paused whenever this fragment leaves the foreground.
        videoPlayer?.pause()
        super.onPause()
    }
}
